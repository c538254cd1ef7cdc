/*
 * Shows one tutorial page with its tip text. Page 1 shows a copy demo view and hides the image;
 * every other page hides the demo and loads an asset image named after the page number minus one,
 * so page 3 loads "2.jpg".
 */
package unnamed;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import any.copy.io.R;

import java.io.IOException;
import java.io.InputStream;

public class TutorialPageFactory extends Fragment {

    private int index;

    private String tip;

    /**
     * Stores only the page number and the tip; total is not put into the arguments.
     */
    public static TutorialPageFactory newInstance(String text, int pageNum, int total) {
        TutorialPageFactory fragment = new TutorialPageFactory();
        Bundle args = new Bundle();
        args.putInt("index", pageNum);
        args.putString("tip", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getArguments().getInt("index");
        tip = getArguments().getString("tip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        TextView tipText = (TextView) rootView.findViewById(R.id.tip_content);
        tipText.setText(tip);
        // The index is compared with 1, so page numbering has to start at 1 for the demo page to
        // appear.
        if (index == 1) {
            rootView.findViewById(R.id.tip_copy_demo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tip_image).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.tip_copy_demo).setVisibility(View.GONE);
            InputStream ims;
            try {
                // If the asset cannot be opened, the stack trace is printed and the image view is
                // left empty.
                ims = getActivity().getAssets().open((index - 1) + ".jpg");
                Drawable d = Drawable.createFromStream(ims, null);
                ims.close();
                ImageView imageView = (ImageView) rootView.findViewById(R.id.tip_image);
                imageView.setImageDrawable(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }
}
