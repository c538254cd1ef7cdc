/*
 * Static helpers shared across the app: version checks, text and date formatting, clipboard
 * capture into notes, identity hashes, Parse installation sync, account lock, logout and erase, a
 * bitmask of changed note fields, and APK file naming. Clipboard text flows from checkClipboard
 * through stripCodeTags and a per-app folder lookup, then into saveNote or saveNoteInBatches, and
 * finally into saveNoteWithParent, which inserts or updates a row through DaoUtil. Two static
 * fields hold shared state: a cached device id and the clearing flag that resetLocalState raises.
 * ensureAppState loads passcode and notes once, then uses PasscodeManager's sync flag to mark the
 * load as done.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import any.copy.io.R;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.activity.MainActivity;
import io.any.copy.entity.LocalNote;
import io.any.copy.entity.Passcode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtil {
    /**
     * Filled lazily by getDeviceId; a null or empty value is treated as not yet read, so the
     * lookup is retried on the next call.
     */
    private static String cachedDeviceId;
    /**
     * Raised by resetLocalState and never lowered in this class, so it stays true once a local
     * wipe has started.
     */
    public static boolean clearing = false;

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Treats two nulls as equal and one null as unequal; otherwise compares by value, so two
     * distinct boxes holding 300 are still equal.
     */
    public static boolean isSameInteger(Integer left, Integer right) {
        boolean isSame = true;
        if (left == null) {
            if (right != null) {
                isSame = false;
            }
        } else if (right == null || left.compareTo(right) != 0) {
            isSame = false;
        }
        return isSame;
    }

    public static boolean isPreLollipop() {
        // Uses <=, so it also returns true on Lollipop itself.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm and clamps it at TB. For 1536:
     * log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, giving 1536/1024 = 1.5 and "1.50 KB".
     * For 500 the group is 0, so no decimals are shown: "500 B". Zero and negative sizes
     * short-circuit to "0 B".
     */
    public static String formatFileSize(double v) {
        String unit, formattedSizeWithUnit, sizeFormat;
        if (v <= 0.0) {
            formattedSizeWithUnit = "0 B";
        } else {
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            int base = 1024;
            int digitGroups = (int) (Math.log10(v) / Math.log10(base));
            if (digitGroups >= units.length) {
                digitGroups = units.length - 1;
            }
            double scaledSize = v / Math.pow(base, digitGroups);
            unit = units[digitGroups];
            // Builds the format pattern in two steps: "%s %%s" with "%,.2f" becomes "%,.2f %s".
            // The escaped %% survives as the placeholder for the unit.
            sizeFormat = String.format("%s %%s", digitGroups == 0 ? "%,.0f" : "%,.2f");
            formattedSizeWithUnit = String.format(sizeFormat, scaledSize, unit);
        }
        return formattedSizeWithUnit;
    }

    /**
     * Null, empty, and all-whitespace input (by Character.isWhitespace) count as blank. The loop
     * returns on the first non-whitespace character.
     */
    public static boolean isBlank(final CharSequence cs) {
        if (cs == null) return true;
        final int l = cs.length();
        if (l == 0) return true;
        for (int i = 0; i < l; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String formatTimestamp(long timestamp) {
        return formatTimestamp(timestamp, true);
    }

    /**
     * With pickTime true, a timestamp from today shows only the time and any other day shows date
     * and year. With pickTime false, date, year, and time are always shown together.
     */
    public static String formatTimestamp(long timestamp, boolean pickTime) {
        String text;
        if (pickTime) {
            if (DateUtils.isToday(timestamp)) {
                text = DateUtils.formatDateTime(AndroidApplication.getInstance(), timestamp, DateUtils.FORMAT_SHOW_TIME);
            } else {
                text = DateUtils.formatDateTime(AndroidApplication.getInstance(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
        } else {
            text = DateUtils.formatDateTime(AndroidApplication.getInstance(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }
        return text;
    }

    /**
     * Runs loadAppState only while PasscodeManager's sync flag is off. loadAppState sets that flag
     * at its end, so repeated calls do the load once.
     */
    public static void ensureAppState() {
        if (!PasscodeManager.getInstance().getSyncEnabled()) {
            loadAppState();
        }
    }

    /**
     * Requires a logged-in ParseUser, because the premium check reads the current user directly.
     * Default folders are created and the note list reloaded when there are no notes or the
     * root-note upgrade flag is unset. Marking the upgrade afterwards keeps that setup from
     * running again.
     */
    private static void loadAppState() {
        Passcode passcode = DaoUtil.loadPasscode();
        List<LocalNote> notes = DaoUtil.loadNoteList();

        if (isNotesEmpty(notes)) {
            DaoUtil.initDefaultFolders();
            notes = DaoUtil.loadNoteList();
            AppPreferences.getInstance().markRootNoteUpgraded();
        }

        PasscodeManager.getInstance().setPasscode(passcode);
        PasscodeManager.getInstance().setNotes(notes);
        // Verifies the user's stored "premium" value against getUserHash. getPremiumFlag produces
        // its value by encrypting "true" with the same hash, so both methods must keep using one
        // key.
        PasscodeManager.getInstance().setExitRequested(CryptoManager.getInstance().verify(ParseUser.getCurrentUser().getString("premium"), getUserHash()));
        PasscodeManager.getInstance().setPasscodeCount(AppState.getPremiumCount());
        PasscodeManager.getInstance().setSyncEnabled(true);
    }

    private static boolean isNotesEmpty(List<LocalNote> notes) {
        return notes == null || notes.size() == 0 || !AppPreferences.getInstance().isRootNoteUpgraded();
    }

    /**
     * Like isBlank, but it trims with String.trim, which drops only characters up to U+0020 and so
     * can treat some Unicode spaces differently.
     */
    public static boolean hasText(String value) {
        return !Strings.isNullOrEmpty(value) && !value.trim().isEmpty();
    }

    /**
     * True only when the cached device id equals one of four fixed strings. A null id never
     * matches, because equalsNullSafe is false when just one side is null.
     */
    public static boolean isBlockedDevice() {
        return equalsNullSafe("352584060861603", getDeviceId())
                || equalsNullSafe("352689081492393", getDeviceId())
                || equalsNullSafe("990006210081559", getDeviceId())
                || equalsNullSafe("867376021310285", getDeviceId());
    }

    public static String getDeviceId() {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = readDeviceId(AndroidApplication.getInstance());
        }
        return cachedDeviceId;
    }

    /**
     * Returns "" when there is no context or no telephony service. The value from TelephonyManager
     * is passed through unchanged, so it may be null.
     */
    public static synchronized String readDeviceId(Context context) {
        String deviceId = "";
        if (context != null) {
            TelephonyManager mTelephony = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony != null) {
                deviceId = mTelephony.getDeviceId();
            }
        }
        return deviceId;
    }

    /**
     * Reads only the first clip item and returns null when there is no clip or its text is empty.
     * The context argument is not used.
     */
    public static String readClipboardText(Context context, ClipboardManager clipboard) {
        String clipData = null;

        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);

            if (!TextUtils.isEmpty(item.getText())) {
                clipData = item.getText().toString();
            }
        }
        return clipData;
    }

    /**
     * The result reports whether the clip differs from the last one, but it is forced to false
     * whenever DaoUtil.isLoggedIn() is true, and in that case nothing is saved. Text is stripped
     * of [cp] tags before the blank check. Clips up to divideSize characters become one note,
     * longer ones below AppState.getMaxLength() are split into parts, and anything at or above the
     * limit only shows a toast.
     */
    public static boolean checkClipboard(String newClip, String lastClip) {
        boolean changed = false;
        changed = !TextUtils.equals(lastClip, newClip);

        if (!changed) {
            Logger.logInfo("ClipboardMonitorService", ":::performClipboardCheck: data is the same " + newClip);
        } else {
            newClip = stripCodeTags(newClip);
            String clipData = newClip;
            // ss[0] is used both to look up and to store the app folder's content, and ss[1]
            // becomes the title of a new folder. A null result falls back to the parent saved in
            // preferences.
            String[] ss = PasscodeManager.getInstance().findForegroundApp();

            if (isBlank(clipData)) {
                Logger.logInfo("ClipboardMonitorService", ":::performClipboardCheck: data is the blank " + clipData);
            } else {
                String parentObjectId = AppPreferences.getInstance().getParentObjectId();
                long parentId = AppPreferences.getInstance().getParentId();
                int parentLevel = AppPreferences.getInstance().getNextLevel();

                if (AppPreferences.getInstance().isCategorized() && ss != null) {
                    LocalNote parent = DaoUtil.findRootNoteByContent(ss[0]);

                    if (parent != null) {
                        parentObjectId = parent.getObjectId();
                        parentId = parent.getId();
                        // Notes go one level below the folder they are filed in.
                        parentLevel = parent.getLevel() + 1;
                    } else {
                        // Create a folder for the app the clip came from
                        ContentValues values = NoteUtil.newDefaultValues();
                        values.put("LEVEL", 2);
                        values.put("TYPE", 1);
                        values.put("TITLE", ss[1]);
                        values.put("PARENT_OBJECT_ID", AppPreferences.getInstance().getClipboardObjectId());
                        values.put("PARENT_ID", AppPreferences.getInstance().getClipboardId());
                        values.put("CONTENT", ss[0]);
                        values.put("DIRTY", 1);
                        values.put("KEY_FLAG_OP", 16);
                        // Folders created here sit at level 2 under the clipboard folder, so their
                        // notes use level 3. The new folder's object id is its local row id
                        // written as a string.
                        parentId = DaoUtil.insertNoteGetId(values);
                        parentLevel = 3;
                        parentObjectId = String.valueOf(parentId);
                    }
                }

                if (DaoUtil.isLoggedIn()) {
                    changed = false;
                } else {
                    // The threshold is counted in characters: word count times average word
                    // length. For example, 100 words times 5 characters gives 500.
                    int divideSize = AppPreferences.getInstance().getSingleNoteWordCount() * AppState.getAverageWordLength();

                    if (clipData.length() <= divideSize) {
                        saveNote(newClip, parentObjectId, parentId, parentLevel);
                    } else if (clipData.length() < AppState.getMaxLength()) {
                        if (!TextUtils.isEmpty(clipData)) {
                            saveNoteInBatches(clipData, divideSize, parentObjectId, parentId, parentLevel);
                        } else {
                            Logger.logVerbose("ClipboardMonitorService", ":::onPrimaryClipChanged the data in the clipboard is null or duplicated");
                        }
                    } else {
                        // Posted to the main thread: this runs on the clipboard service's worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AndroidApplication.getInstance(),
                                        MessageBuilder.from(AndroidApplication.getInstance().getString(R.string.no_support))
                                                .put("limit", AppState.getMaxLength()).format(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Replaces the whole primary clip with a single plain-text item. This change can itself
     * trigger a clipboard-change check elsewhere.
     */
    public static void copyToClipboard(Context context, String content) {
        ClipboardManager mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("TAG_CLIP_DATA", content);
        mClipboard.setPrimaryClip(clip);
    }

    public static String getStoredToken() {
        return CryptoManager.getInstance().getToken();
    }

    public static String getStaticKey() {
        String key = "PARSE_CLIENT_KEY_PLACEHOLDER";
        return key;
    }

    public static String getEncryptedSetting() {
        return CryptoManager.getInstance().decrypt("GY8teCuxvAU=[GY8teCuxvAXFY8sCxvudnQ==[wr1+yKm3y1+5bKKAcyDeDjCsxDvJ4z7+vuOfCTzr6FyCvK/ucEQczkCmuxfJvdQI6rQ/wxjKGyxsg2IJRlgjwX5NrWQKKdvrBxo0zURYnTyJMq84j5vd11r/n1GeHQEyReO0hTPjUVIWpqJbp59oqaR4h1CDkfTV4mySN5a298X+BZlG4+LJRxv+t10SiNr72rLjh3Sj32WGdeEHcN4gpLh9p8aXjxJe1cROg5S2547uo9iViWRRXqzqV3J0S5FJnG0IumOPowJZexA2wfGdG2LzHMs9U43qU0YXZ1hrgMuI2M5MeNRsUwl+4PQ4DS4hHC5/UtOx99S9iXV2Oi7Qwb25hkOB/ugmrTGo7LDKZ3vHT5zpUQQ6IjzE8PG3nt2DaJmfc7U/HfEoEfWUflpnSdzW9OVlywYCL7kwSW1a43L3SesbXJ7HBMZPLLPGbNI1VeKkTWylirGn7ig5nt+7LQP9NK+aXOW0SOjhOWDInKbRMhCLCKJxGFDtJTgc2+bJagKWJD5F7yrYxnzv9IPBCQ==");
    }

    /**
     * Computes hash(androidId + hash(token)). Because transformString falls back to its input, a
     * hashing failure leaves raw pieces in the result.
     */
    public static String getDeviceSignature() {
        String signature = NoteUtil.getAndroidId() + transformString(getStoredToken());
        return transformString(signature);
    }

    /**
     * Hashes the stored token twice.
     */
    public static String getHashedKey() {
        return transformString(transformString(getStoredToken()));
    }

    /**
     * Double-hashes the current user's object id. It needs a logged-in ParseUser and is the key
     * shared by loadAppState's premium check and getPremiumFlag.
     */
    public static String getUserHash() {
        return transformString(transformString(ParseUser.getCurrentUser().getObjectId()));
    }

    /**
     * Treats the locale argument as a language code. If formatting throws, for example on a bad
     * pattern, the pattern string itself is returned.
     */
    public static String formatNow(String fmt, String locale) {
        String result = fmt;
        try {
            Locale loc = new Locale(locale);
            SimpleDateFormat format = new SimpleDateFormat(fmt, loc);
            result = format.format(new Date());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Parses in GMT with a literal 'Z', so any other zone suffix or format fails. On failure it
     * logs the trace and returns the current time, not null.
     */
    public static Date parseIsoDate(String dateString) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        parser.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d;
        try {
            d = parser.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            d = new Date();
        }

        return d;
    }

    /**
     * Produces the same GMT pattern that parseIsoDate reads, so values round-trip between the two
     * methods.
     */
    public static String formatIsoDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatter.format(date);
    }

    /**
     * If hashing throws, the exception is swallowed and the input is returned unchanged. A failed
     * hash is therefore indistinguishable from a plain value.
     */
    public static String transformString(String hashData) {
        try {
            hashData = CryptoUtils.getInstance().hash(hashData, HashType.STANDARD).toString();
        } catch (Exception ignored) {
        }
        return hashData;
    }

    public static boolean isValidEmail(String enteredEmail) {
        // Matches x*@y*.zzz
        String EMAIL_REGEX = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        return Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE).matcher(enteredEmail).matches();
    }

    /**
     * TYPE ASC lists folders (type 1) before notes (type 2). With by "TITLE" and the default
     * descending preference, the result is "TYPE ASC, TITLE DESC ". An empty by gives "TYPE ASC,
     * MODIFIED DESC ".
     */
    public static String buildSortOrder(String by) {
        return "TYPE ASC, " +
                (TextUtils.isEmpty(by) ? "MODIFIED DESC " :
                        by + (AppPreferences.getInstance().getBooleanOrDefault("SORT_DESCENDING", true) ? " DESC " : " ASC ")
                );
    }

    /**
     * Null input yields null, not an empty list. Order and duplicates follow the input list.
     */
    public static List<Long> extractNoteIds(List<LocalNote> localNotes) {
        List<Long> ids = null;
        if (localNotes != null) {
            ids = new ArrayList<>();
            for (LocalNote noteNode : localNotes) {
                ids.add(noteNode.getId());
            }
        }
        return ids;
    }

    /**
     * Matching happens on a copy decomposed to NFD, stripped of combining marks, and lower-cased,
     * so a query of "cafe" colors "Café". Offsets found in that copy are applied to the original
     * text and clamped to its length. Every occurrence is colored, and the plain text is returned
     * when nothing matches. Callers in this class pass only non-empty queries.
     */
    public static CharSequence highlightMatch(String query, String text) {
        CharSequence result = text;
        String match = query.toLowerCase();
        String original = Normalizer.normalize(text, Normalizer.Form.NFD);
        String normalized = original
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        int start = normalized.indexOf(match);
        if (start >= 0) {
            Spannable spannable = new SpannableString(text);
            while (start >= 0) {
                int spanStart = Math.min(start, text.length());
                int spanEnd = Math.min(start + match.length(), text.length());

                spannable.setSpan(new ForegroundColorSpan(AndroidApplication.getInstance().getResources()
                        .getColor(R.color.abs__holo_blue_light)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Resumes the search after the current match, so matches do not overlap: "aa" in
                // "aaaa" gives two spans, not three.
                start = normalized.indexOf(match, start + match.length());
            }
            result = spannable;
        }
        return result;
    }

    /**
     * Each tracked field owns its own hexadecimal digit in the flag, set by updateChangeFlags; the
     * lacks/has pairs test the same bit with opposite results.
     */
    public static boolean lacksParentId(int flag) {
        return (flag & 0x10) == 0;
    }

    public static boolean lacksTitle(int flag) {
        return (flag & 0x1000) == 0;
    }

    public static boolean lacksParentObjectId(int flag) {
        return (flag & 0x100) == 0;
    }

    public static boolean hasParentId(int flag) {
        return (flag & 0x10) != 0;
    }

    public static boolean hasParentObjectId(int flag) {
        return (flag & 0x100) != 0;
    }

    public static boolean hasTitle(int flag) {
        return (flag & 0x1000) != 0;
    }

    public static boolean hasContent(int flag) {
        return (flag & 0x10000) != 0;
    }

    public static boolean hasLock(int flag) {
        return (flag & 0x100000) != 0;
    }

    public static boolean hasLevel(int flag) {
        return (flag & 0x1000000) != 0;
    }

    public static boolean hasStatus(int flag) {
        return (flag & 0x10000000) != 0;
    }

    /**
     * ORs one bit into any existing FLAG for each column present in values. Bits already set are
     * never cleared. A map with only TITLE and CONTENT and no FLAG stores 0x1000 | 0x10000 =
     * 0x11000.
     */
    public static void updateChangeFlags(ContentValues values) {
        int flag = values.containsKey("FLAG") ? values.getAsInteger("FLAG") : 0;
        if (values.containsKey("PARENT_ID")) flag |= 0x10;
        if (values.containsKey("PARENT_OBJECT_ID"))
            flag |= 0x100;
        if (values.containsKey("TITLE")) flag |= 0x1000;
        if (values.containsKey("CONTENT")) flag |= 0x10000;
        if (values.containsKey("LOCK")) flag |= 0x100000;
        if (values.containsKey("LEVEL")) flag |= 0x1000000;
        if (values.containsKey("STATUS")) flag |= 0x10000000;
        values.put("FLAG", flag);
    }

    /**
     * Returns the input unchanged when the separator is absent. "a[/cp]b[/cp]" with "[/cp]" gives
     * "a[/cp]b". A null str throws.
     */
    public static String substringBeforeLast(final String str, final String separator) {
        String result = str;

        int pos = str.lastIndexOf(separator);
        if (pos > -1) {
            result = str.substring(0, pos);
        }

        return result;
    }

    /**
     * Cuts after the first occurrence of the separator and returns the input when it is absent.
     * "x[cp]y" with "[cp]" gives "y".
     */
    public static String substringAfter(final String str, final String separator) {
        String result = str;

        int pos = str.indexOf(separator);
        if (pos != -1) {
            result = str.substring(pos + separator.length());
        }

        return result;
    }

    /**
     * Notes (type 2) get search highlighting and black text. Other types get plain blue text. In
     * both cases appendAt switches the color to gray.
     */
    public static void bindNoteText(TextView textView, String content, String searchText, int type, boolean appendAt) {
        Context context = AndroidApplication.getInstance();
        if (isSameInteger(type, 2)) {
            CharSequence quote = content;

            if (!TextUtils.isEmpty(searchText)) {
                quote = highlightMatch(searchText, content);
            }
            textView.setText(quote);
            textView.setTextColor(!appendAt ? context.getResources().getColor(R.color.black) :
                    context.getResources().getColor(R.color.gray));
        } else {
            textView.setText(content);
            textView.setTextColor(!appendAt ? context.getResources().getColor(R.color.abs__holo_blue_light) :
                    context.getResources().getColor(R.color.gray));
        }
    }

    public static void bindHighlightedText(TextView textView, String noteText, String text) {
        CharSequence quote = noteText;

        if (!TextUtils.isEmpty(text)) {
            quote = highlightMatch(text, noteText);
        }

        textView.setText(quote);
    }

    public static String previewText(String content) {
        return truncateWords(content, 20);
    }

    /**
     * Returns null for null input. A text with no spaces is cut to the first length characters.
     * Otherwise whole words are appended, each followed by a space, until the length reaches the
     * limit, so the result may be longer than the limit and ends with a space. With 20, "one two
     * three four five six" gives "one two three four five " (24 characters).
     */
    public static String truncateWords(String text, int length) {
        if (text == null) {
            return null;
        }
        final String[] words = text.split(" ");
        if (words.length == 1) {
            return truncateChars(words[0], length);
        }
        final StringBuilder prevw = new StringBuilder();
        int i = 0;
        while (prevw.length() < length && i < words.length) {
            prevw.append(words[i++]).append(" ");
        }
        return prevw.toString();
    }

    private static String truncateChars(String text, int length) {
        return text.substring(0, Math.min(length, text.length()));
    }

    /**
     * Does nothing once the config is marked synced. With no installation, or one that has never
     * been saved (no object id), the fields are pushed directly. Otherwise the server copy is
     * fetched first, and the continuation runs only when that fetch succeeds.
     */
    public static void syncInstallation() {
        // Link installation to user device
        if (AppPreferences.getInstance().isConfigSynced()) return;

        if (ParseInstallation.getCurrentInstallation() == null ||
                TextUtils.isEmpty(ParseInstallation.getCurrentInstallation().getObjectId())) {
            updateParseInstallation();
        } else {
            ParseInstallation.getCurrentInstallation().fetchInBackground().onSuccessTask(new Continuation<ParseObject, Task<Void>>() {
                @Override
                public Task<Void> then(Task<ParseObject> task) throws Exception {
                    ParseObject object = task.getResult();
                    int status = object.getInt("status");

                    // Server statuses -7 and -3 stop syncing, mark the config synced, and request
                    // an erase for the device and model recorded on the server. Any other status
                    // re-pushes this device's fields.
                    switch (status) {
                        case -7:
                        case -3:
                            AppPreferences.getInstance().markConfigSynced();
                            BackupScheduler.cancelSync();
                            BackupScheduler.requestEraseSync(object.getString("deviceId"), object.getString("model"));
                            break;

                        default:
                            AppUtil.updateParseInstallation();
                            break;
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Needs a logged-in ParseUser. It writes the user, device id, model, and status 1, and limits
     * the ACL to that user. The save runs in the background, and its outcome is only logged.
     */
    private static void updateParseInstallation() {
        Logger.logDebug("Util", "doUpdateParseInstallation ::: email:" + ParseUser.getCurrentUser().getEmail());
        Logger.logDebug("Util", "doUpdateParseInstallation ::: id:" + ParseUser.getCurrentUser().getObjectId());

        ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
        ParseInstallation.getCurrentInstallation().put("deviceId", NoteUtil.getAndroidId());
        ParseInstallation.getCurrentInstallation().put("model", NoteUtil.getDeviceModelName());
        ParseInstallation.getCurrentInstallation().put("status", 1);
        ParseInstallation.getCurrentInstallation().setACL(new ParseACL(ParseUser.getCurrentUser()));
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e == null) {
                    Logger.logInfo("Util", ":::done:saveParseInstallation success");
                } else {
                    Logger.logException("Util", e);
                }
            }
        });
    }

    /**
     * Clears the passcode and ongoing notification, then reopens MainActivity with a lock extra.
     * Calls from MainActivity itself are only logged.
     */
    public static void lockAccount(Context context) {
        if (!(context instanceof MainActivity)) {
            PasscodeManager.getInstance().resetPasscode();
            NotificationHelper.cancelGoingNotification();

            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("LOCK_ACCOUNT", true);
            context.startActivity(i);
        } else {
            Logger.logVerbose("BaseActivity", ":::called from MainActivity, which should never happen");
        }
    }

    public static void eraseAccountLocally() {
        eraseAccount(false);
    }

    /**
     * Sync is cancelled before anything else. The remote removal is a blocking
     * ParseCloud.callFunction, so callers passing true must be off the main thread. Local state is
     * reset whatever the remote call returns.
     */
    public static void eraseAccount(boolean sendRemote) {
        BackupScheduler.cancelSync();
        if (sendRemote) removeInstallationRemote(NoteUtil.getAndroidId(), NoteUtil.getDeviceModelName());
        resetLocalState();
    }

    /**
     * Same guard as lockAccount. When PasscodeManager holds an activity, that activity starts
     * MainActivity with CLEAR_TOP and NEW_TASK; otherwise the passed context starts it with
     * CLEAR_TOP only.
     */
    public static void logoutAccount(Context context) {
        if (!(context instanceof MainActivity)) {
            PasscodeManager.getInstance().resetPasscode();
            NotificationHelper.cancelGoingNotification();

            Activity activity = PasscodeManager.getInstance().getActivity();

            if (activity != null) {
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("LOGOUT_ACCOUNT", true);
                activity.startActivity(i);
            } else {
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("LOGOUT_ACCOUNT", true);
                context.startActivity(i);
            }
        } else {
            Logger.logVerbose("BaseActivity", ":::called from MainActivity, which should never happen");
        }
    }

    /**
     * The removal notice is sent only when the cloud function answered exactly "success", but
     * local data is wiped in either case.
     */
    public static void eraseRemoteDevice(String deviceId, String model) {
        if (removeInstallationRemote(deviceId, model)) {
            notifyInstallationRemoved(deviceId, model);
        }
        resetLocalState();
    }

    /**
     * Returns true only for a reply equal to "success". Any exception is caught and reported as
     * false.
     */
    private static boolean removeInstallationRemote(String deviceId, String model) {
        boolean result = false;

        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("model", model);
        String success;

        try {
            success = ParseCloud.<String>callFunction("doRemoveParseInstallation", params);
            Logger.logVerbose("SyncAdapter", ":::doErase in sever :" + success);
            result = TextUtils.equals(success, "success");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logVerbose("SyncAdapter", ":::doErase:" + e.getMessage());
        }

        return result;
    }

    /**
     * Failures are printed and swallowed, so a failed notice never stops the caller.
     */
    private static void notifyInstallationRemoved(String deviceId, String model) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", deviceId);
            params.put("model", model);
            String response = ParseCloud.<String>callFunction("notifyParseInstallationRemoved", params);
            Logger.logVerbose("SyncAdapter", ":::doErase: notify " + response);
        } catch (Exception e) {
            if (isDebugBuild()) {
            }
            e.printStackTrace();
        }
    }

    /**
     * Raises the clearing flag first, then clears preferences, the database, the app_Parse folder,
     * and the ongoing notification, in that order.
     */
    private static void resetLocalState() {
        clearing = true;
        AppPreferences.getInstance().clear();
        DaoUtil.clearDatabase();
        deleteParseFolder();
        NotificationHelper.cancelGoingNotification();
    }

    /**
     * The parent of the cache directory is the app's data directory. Only the entry named exactly
     * "app_Parse" is deleted; every other entry is only logged as omitted.
     */
    private static void deleteParseFolder() {
        File folder = AndroidApplication.getInstance().getCacheDir();
        File parent = new File(folder.getParent());
        if (parent.exists()) {
            String[] names = parent.list();
            if (names != null) {
                for (String name : names) {
                    File file = new File(parent, name);
                    if (TextUtils.equals(name, "app_Parse")) {
                        if (deleteRecursively(file)) {
                            Logger.logInfo("Util", String.format("success :::deleted folder : %s", file.getAbsolutePath()));
                        } else {
                            Logger.logInfo("Util", String.format(" failed :::deleted folder : %s", file.getAbsolutePath()));
                        }
                    } else {
                        Logger.logInfo("Util", String.format(" omitted :::folder : %s", file.getAbsolutePath()));
                    }
                }
            }
        }
    }

    /**
     * Deletes children depth-first and stops at the first child that fails, leaving that directory
     * and its remaining children in place. A file or empty directory is deleted directly.
     */
    private static boolean deleteRecursively(File file) {
        boolean result = true;
        if (file.isDirectory()) {
            for (String child : file.list()) {
                File sub = new File(file, child);
                String path = sub.getAbsolutePath();
                if (!deleteRecursively(sub)) {
                    result = false;
                    Logger.logInfo("Util", "failed :::deleted file :" + path);
                    break;
                } else {
                    Logger.logInfo("Util", "success :::deleted file :" + path);
                }
            }
        }

        if (result) {
            result = file.delete();
        }
        return result;
    }

    /**
     * Turns "3.3.0" into "3_3_0" and yields "3_3_0_330000.apk".
     */
    public static String getApkFileName() {
        String build = "3.3.0".replace(".", "_");
        int buildCode = 330000;
        return String.format("%s_%s.apk", build, buildCode);
    }

    public static String getCurrentTimeText() {
        return DateUtils.formatDateTime(AndroidApplication.getInstance(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * The folder name is generated once from the app name and then persisted. The directory is
     * created at the top of external storage with a single mkdir, and its result is only logged.
     */
    public static String getUserApkFolderName() {
        String folderName = AppPreferences.getInstance().getFolderName();
        if (TextUtils.isEmpty(folderName)) {
            folderName = String.format("1_%s_apk", AndroidApplication.getInstance().getResources().getString(R.string.app_name));
            AppPreferences.getInstance().setFolderName(folderName);
        }

        File labelFile = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!labelFile.exists()) {
            Logger.logInfo("Util", ":::getUserApkFile: make file folder : " + labelFile.mkdir());
        }
        return folderName;
    }

    /**
     * True when the name ends with getApkFileName() and splits into at least three
     * underscore-separated parts, which also guarantees index 2 exists for getApkBuildNumber.
     */
    public static boolean isApkFileName(String name) {
        boolean result = name.endsWith(getApkFileName());
        return result && name.split("_").length >= 3;
    }

    /**
     * Returns the third underscore-separated part. For "3_3_0_330000.apk" that is "0".
     */
    public static String getApkBuildNumber(String name) {
        return name.split("_")[2];
    }

    public static void syncManually(Activity activity) {
        BackupScheduler.requestExpeditedSync();
        EventTracker.maybePrompt(activity, "manually_sync");
    }

    public static void logException(Exception e) {
        CrashReporter.report(e);
    }

    public static String maskEmail(String email) {
        try {
            email = email.replaceAll("(?<=.).(?=[^@]*?.@)", "*");
        } catch (Exception ignored) {
        }
        return email;
    }

    public static String getPremiumFlag() {
        return CryptoManager.getInstance().encrypt("true", getUserHash());
    }

    /**
     * Returns null when the package lookup fails or the key is missing.
     */
    public static String getMetaData(String key) {
        String value = null;

        try {
            ApplicationInfo app = AndroidApplication.getInstance().getPackageManager()
                    .getApplicationInfo(AndroidApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            value = bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static boolean isGooglePlayChannel() {
        return "google".equalsIgnoreCase(AppUtil.getMetaData("UMENG_CHANNEL"));
    }

    /**
     * Both null counts as equal, exactly one null as unequal, and otherwise String.equals decides.
     */
    public static boolean equalsNullSafe(String left, String right) {
        return (left == null && right == null) || ((left != null && right != null)
                && left.equals(right));
    }

    /**
     * Hashes the user's email joined with the decrypted setting once. isCurrentEmailHash compares
     * against this value, so both must use the same input.
     */
    public static String getEmailHash() {
        return transformString(ParseUser.getCurrentUser().getEmail() + AppUtil.getEncryptedSetting());
    }

    public static boolean isCurrentEmailHash(String emailHash) {
        return TextUtils.equals(AppUtil.getEmailHash(), emailHash);
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isEncryptionEnabled() {
        return true;
    }

    /**
     * Tokens split on single spaces, so empty tokens from repeated spaces are kept and counted.
     * When the average characters per token exceed the average word length, parts are cut once
     * they reach divideSize characters; otherwise they are cut every batchSize tokens. With
     * batchSize 3, "a b c d e" becomes "a b c " and "d e ". Every token keeps a trailing space,
     * and any remainder becomes a final part.
     */
    public static void saveNoteInBatches(final String content, final int divideSize, String parentObjectId, long parentId, int parentLevel) {
        List<String> splits = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        int count = 0;
        int batchSize = AppPreferences.getInstance().getSingleNoteWordCount();
        List<String> paragraphs = Splitter.on(" ").splitToList(content);
        boolean isLongWords = (content.length() / paragraphs.size()) > AppState.getAverageWordLength();

        for (String item : paragraphs) {
            Logger.logDebug("prepareBatchInsert", "prepareBatchInsert:item:" + item);
            item += " ";
            builder.append(item);
            count++;

            // Long words split by length, otherwise by word count
            if (isLongWords && builder.length() >= divideSize) {
                splits.add(builder.toString());
                builder.setLength(0);
                count = 0;
            } else if (!isLongWords && count >= batchSize) {
                splits.add(builder.toString());
                builder.setLength(0);
                count = 0;
            }
        }
        if (builder.length() > 0) splits.add(builder.toString());

        String preview = previewText(content);
        String dividerPart = AndroidApplication.getInstance().getResources().getString(R.string.divider_part);
        int size = splits.size();
        // Parts are saved from last to first. When there are several parts, each title is the
        // numbered divider prefix (i + 1) plus a preview of the whole clip; a single part uses
        // only the preview.
        for (int i = size - 1; i >= 0; i--) {
            String item = splits.get(i);
            String title = size > 1 ? String.format(dividerPart, i + 1) + preview : preview;
            saveNoteWithParent(item, title, parentObjectId, parentId, parentLevel);
        }
    }

    public static void saveNote(String newClip, String parentObjectId, long parentId, int parentLevel) {
        String title = previewText(newClip);
        saveNoteWithParent(newClip, title, parentObjectId, parentId, parentLevel);
    }

    /**
     * A note with the same content under the same parent is reused, never duplicated: only its
     * MODIFIED time, DIRTY mark, and op flag are refreshed, and the saved-note timestamp is
     * removed. A new note is inserted as type 2 at parentLevel, and its creation time is recorded
     * in preferences.
     */
    public static void saveNoteWithParent(String newClip, String title, String parentObjectId, long parentId, int parentLevel) {
        LocalNote noteNode = DaoUtil.findNoteByContent(newClip, parentObjectId);
        long timestamp = System.currentTimeMillis();

        if (noteNode == null) {
            ContentValues values = NoteUtil.newDefaultValuesAt(timestamp);
            values.put("KEY_FLAG_OP", getNoteFlagOp());
            values.put("PARENT_OBJECT_ID", parentObjectId);
            values.put("PARENT_ID", parentId);
            values.put("CONTENT", newClip);
            values.put("TITLE", title);
            values.put("TYPE", 2);
            values.put("LEVEL", parentLevel);
            DaoUtil.insertNote(values, false);

            AppPreferences.getInstance().putLong("KEY_LAST_TIMESTAMP_TO_SAVE_NOTE", timestamp);
        } else {
            ContentValues values = new ContentValues();
            values.put("KEY_FLAG_OP", getNoteFlagOp());
            // Writes back the stored FLAG unchanged alongside the new op value.
            values.put("FLAG", noteNode.getFlag());
            values.put("MODIFIED", timestamp);
            values.put("DIRTY", 1);
            DaoUtil.updateNote(noteNode.getId(), values);

            AppPreferences.getInstance().remove("KEY_LAST_TIMESTAMP_TO_SAVE_NOTE");
        }
    }

    /**
     * Rapid mode yields 4096 (0x1000), otherwise 16 (0x10).
     */
    private static int getNoteFlagOp() {
        boolean rapid = AppPreferences.getInstance().isRapidMode();
        return rapid ? 4096 : 16;
    }

    /**
     * Trims the clip, keeps what follows the first "[cp]", then cuts at the last "[/cp]". "
     * [cp]hi[/cp] " becomes "hi". Text without tags comes back trimmed, and null stays null.
     */
    public static String stripCodeTags(String trimmedClip) {
        return trimmedClip != null ? substringBeforeLast(substringAfter(trimmedClip.trim(), "[cp]"), "[/cp]") : null;
    }

    /**
     * Requires the stored start count to be above 3 and no rating recorded.
     */
    public static boolean shouldShowRating() {
        return !AppPreferences.getInstance().hasRated() && AppPreferences.getInstance().getStartedTime() > 3;
    }

    public static boolean isFirstRun() {
        return AppPreferences.getInstance().shouldForceShareToWechatCircle();
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The bitmap is recycled only after
     * compress has finished, so the caller must not use it afterwards when recycle is true.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        if (recycle) {
            bitmap.recycle();
        }
        byte[] lockBytes = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockBytes;
    }

    public static String getSortByCreated() {
        return "CREATED ASC ";
    }

    /**
     * Type 2 is the note type used by saveNoteWithParent; folders are stored with type 1.
     */
    public static boolean isTypeNote(int nodeType) {
        return nodeType == 2;
    }
}
