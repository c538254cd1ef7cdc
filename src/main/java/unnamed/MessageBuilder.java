package unnamed;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the {key} placeholders of a string resource, e.g. from("Copied: {note}").put("note", text)
 * .format(). build() keeps a style given with a value as a StyleSpan over that value. A placeholder
 * with no value put stays as it is.
 */
public class MessageBuilder {

    private final String template;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, TextStyle> styles = new HashMap<String, TextStyle>();

    private MessageBuilder(String template) {
        this.template = template;
    }

    public static MessageBuilder from(String template) {
        return new MessageBuilder(template);
    }

    public MessageBuilder put(String key, Object value) {
        values.put(key, value);
        styles.remove(key);
        return this;
    }

    public MessageBuilder put(String key, Object value, TextStyle style) {
        values.put(key, value);
        styles.put(key, style);
        return this;
    }

    /**
     * The filled text without styles.
     */
    public String format() {
        return fill().toString();
    }

    /**
     * The filled text with each styled value spanned.
     */
    public Spanned build() {
        return fill();
    }

    private SpannableStringBuilder fill() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        int start = 0;
        while (start < template.length()) {
            int open = template.indexOf('{', start);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                result.append(template, start, template.length());
                break;
            }
            result.append(template, start, open);
            String key = template.substring(open + 1, close);
            if (values.containsKey(key)) {
                int valueStart = result.length();
                result.append(String.valueOf(values.get(key)));
                TextStyle style = styles.get(key);
                if (style != null) {
                    result.setSpan(new StyleSpan(style.getTypefaceStyle()), valueStart, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = close + 1;
            } else {
                // Not a known placeholder: keep the brace and look for one after it.
                result.append('{');
                start = open + 1;
            }
        }
        return result;
    }
}
