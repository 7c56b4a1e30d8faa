/*
 * Shows a swipeable tutorial in a dialog, with one page per entry of the "img", "oimg" and "txt"
 * argument lists. create_flipper builds each page with its title. Where the list entry is not
 * empty, it adds bitmaps loaded from fixed file names at the root of external storage, decoded at
 * reduced size through decodeSampledBitmapFromPath and calculateInSampleSize. Touches on the
 * ViewFlipper go to onTouchEvent, which compares the press and release x positions to move one
 * page and fade in that page's title and overlay image, found by the tags set during building.
 * onCreateView must run first, since it sets the static context that the size calculation reads.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class HowItWorksDialogFragment extends DialogFragment{
    RelativeLayout rootView;
    Button tutorial_cancel_button;
    private ViewFlipper viewFlipper;
    /**
     * X position of the last ACTION_DOWN, compared on ACTION_UP to pick the swipe direction.
     */
    private float lastX;
    /**
     * Page count, taken from the size of img; oimg and txt are read at the same indexes, so each
     * needs at least this many entries.
     */
    private int childnum;
    private ArrayList<String> img, oimg, txt;
    /**
     * Set in onCreateView to the application context; it is static so the static
     * calculateInSampleSize can reach the window service.
     */
    static Context works_context;//to be used from calculateInSampleSize

    public HowItWorksDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        works_context = getActivity().getApplicationContext();
        img = new ArrayList<String>();
        oimg = new ArrayList<String>();
        txt = new ArrayList<String>();
        img = getArguments().getStringArrayList("img");
        oimg = getArguments().getStringArrayList("oimg");
        txt = getArguments().getStringArrayList("txt");
        childnum = img.size();
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_how_it_works, container, false);
        tutorial_cancel_button = (Button) rootView.findViewById(R.id.tutorial_cancel_button);
        tutorial_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        viewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent touchevent) {
                Log.e("Touch", touchevent.toString());
                // Returning true claims the gesture from ACTION_DOWN on, which is what lets the
                // later ACTION_UP reach onTouchEvent.
                onTouchEvent(touchevent);
                return true;
            }
        });
        Log.e("", "img: " + img.toString());
        Log.e("", "oimg: " + oimg.toString());
        Log.e("", "txt: " + txt.toString());
        // Pages are added only after the flipper is found and its listener set; index 0 is added
        // first, so it is the page shown first.
        create_flipper(img, oimg, txt, inflater, container);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    //Swipe animation for the images
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentX = touchevent.getX();
                // A release to the right of the press moves back a page, a release to the left
                // moves forward, and equal positions change nothing. Example: pressing at 300 and
                // releasing at 120 gives lastX > currentX, so the next page is shown.
                if (lastX < currentX) {
                    // On the first page a right swipe is ignored; break leaves the switch and
                    // skips the fade.
                    if (viewFlipper.getDisplayedChild() == 0)
                        break;
                    viewFlipper.setInAnimation(getActivity(), R.anim.flip_slide_in_from_left);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.flip_slide_out_to_right);
                    viewFlipper.showPrevious();
                    // Fades from transparent to opaque over 500 ms, starting 200 ms late, so the
                    // title appears while the slide is under way.
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setDuration(500);
                    fadeIn.setStartOffset(200);
                    // getDisplayedChild already returns the new index here, so the tag finds the
                    // page just shown, e.g. "title1" after moving on from page 0.
                    TextView page_title = (TextView) viewFlipper.findViewWithTag("title" + viewFlipper.getDisplayedChild());
                    page_title.setAnimation(fadeIn);
                    page_title.setAlpha(1);
                    ImageView page_oimg = (ImageView) viewFlipper.findViewWithTag("oimg" + viewFlipper.getDisplayedChild());
                    if (page_oimg != null){
                        page_oimg.setAnimation(fadeIn);
                        page_oimg.setAlpha(1);
                    }
                }
                if (lastX > currentX) {
                    // With 3 pages the last index is 2, so a left swipe on page 2 does nothing.
                    if (viewFlipper.getDisplayedChild() == childnum - 1)
                        break;
                    // next image
                    viewFlipper.setInAnimation(getActivity(), R.anim.flip_slide_in_from_right);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.flip_slide_out_to_left);
                    viewFlipper.showNext();
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setDuration(500);
                    fadeIn.setStartOffset(200);
                    TextView page_title = (TextView) viewFlipper.findViewWithTag("title" + viewFlipper.getDisplayedChild());
                    page_title.setAnimation(fadeIn);
                    page_title.setAlpha(1);
                    ImageView page_oimg = (ImageView) viewFlipper.findViewWithTag("oimg" + viewFlipper.getDisplayedChild());
                    if (page_oimg != null){
                        page_oimg.setAnimation(fadeIn);
                        page_oimg.setAlpha(1);
                    }
                }
                break;
            }
        }
        return true;
    }

    public void create_flipper(ArrayList<String> img, ArrayList<String> oimg, ArrayList<String> txt, LayoutInflater inflater, ViewGroup container) {
        for (int i = 0; i < childnum; i++) {
            // Inflated with attachToRoot false, so the page is only parented when the flipper adds
            // it at the end of the loop.
            RelativeLayout page_layout = (RelativeLayout) inflater.inflate(R.layout.page_for_viewflipper, container, false);
            TextView page_title = (TextView) page_layout.findViewById(R.id.page_title);
            // The tags "title" + i and "oimg" + i let onTouchEvent find these views later by page
            // index.
            page_title.setTag("title" + i);
            page_title.setText(txt.get(i));
            ImageView page_img = (ImageView) page_layout.findViewById(R.id.page_img);
            ImageView page_oimg = (ImageView) page_layout.findViewById(R.id.page_oimg);
            page_oimg.setTag("oimg" + i);
            String file_name_img = String.format(Locale.US, "img_page_%d", i);
            String file_name_oimg = String.format(Locale.US, "oimg_page_%d", i);

            // Only the emptiness of the list entry is checked; the bitmap itself comes from
            // img_page_i.png in the external storage root, e.g. img_page_0.png for the first page.
            // A missing file is only logged and leaves the ImageView blank.
            if (!img.get(i).equals("")) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + file_name_img + ".png";
                File imgFile = new File(path);
                if (imgFile.exists())
                {
                    Log.e("", "page" + i + "img file exists");
                    // Requests about 400 by 300 pixels; the real size depends on the sample factor
                    // chosen by calculateInSampleSize.
                    Bitmap myBitmap = decodeSampledBitmapFromPath(path, 400, 300);
                    page_img.setImageBitmap(myBitmap);
                } else {
                    Log.e("", "page" + i + "img file doesn't exists");
                }
            }
            if (!oimg.get(i).equals("")) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + file_name_oimg + ".png";
                File imgFile = new File(path);
                if (imgFile.exists())
                {
                    Log.e("", "page" + i + "oimg file exists");
                    Bitmap myBitmap = decodeSampledBitmapFromPath(path, 400, 300);
                    page_oimg.setImageBitmap(myBitmap);
                } else {
                    Log.e("", "page" + i + "oimg file doesn't exists");
                }
            }
            viewFlipper.addView(page_layout);
        }
    }

    /**
     * Scales so the longer side equals maxSize while keeping the ratio: 800 by 400 with maxSize
     * 200 gives ratio 2, width 200 and height 100. A square image takes the else branch and
     * becomes maxSize by maxSize.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Logs the measured size of iv once, just before its first draw.
     */
    public void image_view_w_h(ImageView iv) {
        final ViewTreeObserver vto = iv.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call so later frames do not log again;
                // returning true lets that draw go ahead.
                iv.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = iv.getMeasuredWidth();
                int height = iv.getMeasuredHeight();
                Log.e("", String.format(Locale.US, "Width: %d Height: %d", width, height));
                return true;
            }
        });
    }

    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The same options now load pixels, reduced in each dimension by the factor computed
        // above.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Reads outWidth and outHeight from a bounds-only decode, so options must come from the first
     * pass in decodeSampledBitmapFromPath, and works_context must already be set.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mgr = (WindowManager) works_context.getSystemService(Context.WINDOW_SERVICE);

        mgr.getDefaultDisplay().getMetrics(metrics);
        // The starting factor depends on screen density: 4 on low and medium density, and 1 on
        // every other density.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM://160dpi
                inSampleSize = 4;
                break;
            case DisplayMetrics.DENSITY_LOW://120dpi
                inSampleSize = 4;
                break;
            case DisplayMetrics.DENSITY_HIGH://240dpi
                inSampleSize = 1;
                break;
            case DisplayMetrics.DENSITY_XHIGH://320dpi
                inSampleSize = 1;
                break;
            default:
                inSampleSize = 1;
                break;
        }

        // Example on a high-density screen with a 1600 by 1200 image and 400 by 300 requested: the
        // halves are 800 and 600. Since 800/1 > 400 and 600/1 > 300, the factor doubles to 2. Then
        // 800/2 = 400 is not above 400, so 2 is returned and the image decodes at 800 by 600. On a
        // medium-density screen the start is 4, and 800/4 = 200 fails the test, so 4 is returned
        // unchanged.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
