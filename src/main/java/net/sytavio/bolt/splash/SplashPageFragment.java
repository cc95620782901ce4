package net.sytavio.bolt.splash;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import c.b.a.j;
import c.b.a.o.a_2;
import c.b.a.o.o.i;
import c.b.a.o.o.p;
import c.b.a.s.i.h;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.util.AppUtils;

/**
 * One greeter page showing a single image whose resource ids come from the fragment arguments.
 */
public class SplashPageFragment extends SessionFragment
{
    private ImageView splashImage;
    private int placeholderResId;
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
        SplashPageFragment f = new SplashPageFragment();
        Bundle b = new Bundle();
        b.putInt("page", pos);
        b.putInt("IMAGE_NAME", imageId);
        b.putInt("IMAGE_PLACEHOLDER", placehorlde);
        f.n(b);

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
            // imageResId and placeholderResId are set only in d(). If it has not run yet, both
            // keep their default value.
            j<Drawable> requestBuilder = c.b.a.c_2.a(this)
                    .a(Integer.valueOf(imageResId));

            requestBuilder.b(new c.b.a.s.d<Drawable>()
            {
                // Both callbacks only return false and add no handling of their own.
                @Override
                public boolean a(Drawable resource, Object model, h<Drawable> target, a_2 dataSource, boolean isFirstResource)
                {
                    return false;
                }

                @Override
                public boolean a(p p1, Object p2, h<Drawable> p3, boolean p4)
                {
                    return false;
                }
            });
            requestBuilder.a(new c.b.a.s.e().a(view.getWidth(), view.getHeight())
                    .a(true)
                    .a(i.a)
                    .b(placeholderResId)
                    .a(placeholderResId));


            requestBuilder.a(splashImage);
        }catch (Exception e){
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
    public void d(Bundle savedInstanceState)
    {
        super.d(savedInstanceState);

        // Without arguments, both resource ids stay unchanged.
        if (s() != null) {
            imageResId = s().getInt("IMAGE_NAME");
            placeholderResId = s().getInt("IMAGE_PLACEHOLDER");
        }
    }
}
