package net.sytavio.bolt.splash;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.cnb.cardmanager.R;

public class SplashPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Images for splash screens contained in this array. Length of the array is the page count of the fragment
     */

    private int[] pageImages = {R.drawable.splash_1, R.drawable.splash_2, R.drawable.splash_3};

    SplashPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        // The page count equals the number of images, here three.
        return pageImages.length;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The same image is passed as both the page image and its placeholder.
        SplashPageFragment pageOne = SplashPageFragment.newInstance(position, pageImages[position], pageImages[position]);

        return pageOne;
    }
}
