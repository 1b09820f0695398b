/*
 * Stand-in for ImageSource of the com.davemorrissey.labs.subscaleview library (Subsampling Scale
 * Image View), in the customised form the app calls: resource(name, package), which the public
 * builds lack. No registry serves that customised build, so this small replacement is written from
 * the app's calls only.
 */
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Names a picture for {@link SubsamplingScaleImageView}: a drawable found by name in the resources
 * of an installed package (the app itself or a separate map package).
 */
public final class ImageSource {

    /** Drawable resource name, e.g. "map_london". */
    private final String name;
    /** Package whose resources hold the drawable. */
    private final String packageName;

    private ImageSource(final String name, final String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    /**
     * Names a drawable by its resource name in a package's resources.
     *
     * @param name drawable resource name
     * @param packageName package holding it
     * @return the image source
     */
    public static ImageSource resource(final String name, final String packageName) {
        return new ImageSource(name, packageName);
    }

    /**
     * Finds the drawable in the package's resources and decodes it at its own pixel size.
     *
     * @param context context whose package manager finds the package
     * @return the decoded picture
     * @throws PackageManager.NameNotFoundException when the package is not installed
     */
    Bitmap decode(final Context context) throws PackageManager.NameNotFoundException {
        final Resources res = this.packageName.equals(context.getPackageName()) ? context.getResources()
                : context.getPackageManager().getResourcesForApplication(this.packageName);
        final int id = res.getIdentifier(this.name, "drawable", this.packageName);
        if (id == 0) {
            throw new Resources.NotFoundException("No drawable " + this.name + " in " + this.packageName);
        }
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // Map coordinates are in the picture's own pixels, so no density scaling.
        opt.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(res, id, opt);
        if (bitmap == null) {
            throw new Resources.NotFoundException("Cannot decode drawable " + this.name);
        }
        return bitmap;
    }
}
