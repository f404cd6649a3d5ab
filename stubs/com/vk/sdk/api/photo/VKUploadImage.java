/* Stand-in for the VK SDK VKUploadImage: a bitmap to upload with its encoding parameters. */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

    public final Bitmap bitmap;
    public final VKImageParameters parameters;

    public VKUploadImage(Bitmap bitmap, VKImageParameters parameters) {
        this.bitmap = bitmap;
        this.parameters = parameters;
    }
}
