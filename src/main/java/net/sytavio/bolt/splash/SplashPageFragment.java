/*
 * One page of the greeter pager: a fragment that shows a single drawable in an ImageView, loaded
 * through Glide. newInstance stores the page position, the image id and the placeholder id in the
 * fragment's argument Bundle. onCreate copies the two ids into fields, and onCreateView, which the
 * lifecycle runs after onCreate, inflates the layout and starts the Glide load into the image view
 * using those ids. Any exception raised while the request is built is logged, and the page is
 * still returned without an image.
 */
package net.sytavio.bolt.splash;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.util.AppUtils;

public class SplashPageFragment extends SessionFragment
{
    private ImageView splashImage;
    /**
     * Drawable id from the IMAGE_PLACEHOLDER argument, used as both the loading placeholder and
     * the error image.
     */
    private int placeholderResId;
    /**
     * Drawable id from the IMAGE_NAME argument; this is the image the page displays.
     */
    private int imageResId;

    /**
     * Creating splash instance based on params
     *
     * @param pos         Position of this fragment in the chain
     * @param imageId     Image to be displayed
     * @param placehorlde Placeholder image shown while loading
     */

    public static SplashPageFragment newInstance(int pos, int imageId, int placehorlde)
    {
        // The values travel through setArguments rather than constructor parameters because the
        // system keeps the argument Bundle when it recreates a fragment, and it creates fragments
        // with the no-argument constructor.
        SplashPageFragment f = new SplashPageFragment();
        Bundle b = new Bundle();
        b.putInt("page", pos);
        b.putInt("IMAGE_NAME", imageId);
        b.putInt("IMAGE_PLACEHOLDER", placehorlde);
        f.setArguments(b);

        return f;
    }

    private void initViews(View view)
    {
        splashImage = (ImageView) view.findViewById(R.id.img_splash_1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_splash_layout, container, false);
        initViews(view);

        try {
            // imageResId and placeholderResId are set only in onCreate(). If it has not run yet, both
            // keep their default value.
            RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                    .load(Integer.valueOf(imageResId));

            // Both callbacks return false, which tells Glide the listener did not handle the
            // event, so Glide still sets the loaded drawable, or the error drawable, on the target
            // itself.
            requestBuilder.listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException p1, Object p2, Target<Drawable> p3, boolean p4)
                {
                    return false;
                }
            });
            // The target size is whatever width and height the freshly inflated view reports at
            // this point. skipMemoryCache makes each load bypass the in-memory cache.
            // DiskCacheStrategy.ALL keeps both the source and the transformed result on disk.
            requestBuilder.apply(new RequestOptions().override(view.getWidth(), view.getHeight())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeholderResId)
                    .error(placeholderResId));


            requestBuilder.into(splashImage);
        }catch (Exception e){
            // The page still returns its inflated view after a failure, so the pager shows an
            // empty page instead of crashing.
            AppUtils.logError("Branding Image Loading : "+e.getMessage());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.intro_background);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When no arguments were set, both ids keep their default of 0.
        if (getArguments() != null) {
            imageResId = getArguments().getInt("IMAGE_NAME");
            placeholderResId = getArguments().getInt("IMAGE_PLACEHOLDER");
        }
    }
}
