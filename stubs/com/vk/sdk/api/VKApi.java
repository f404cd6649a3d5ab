/* Stand-in for the VK SDK VKApi: the photo upload and wall requests the game uses. */
package com.vk.sdk.api;

import android.graphics.Bitmap;

import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.ByteArrayOutputStream;

public class VKApi {

    private static int sPhotoCount = 0;

    /**
     * Encodes the image as JPEG at its parameters' quality and answers a photo array holding the
     * new photo, or an error when there is no bitmap or it cannot be encoded.
     */
    public static VKRequest uploadWallPhotoRequest(final VKUploadImage image, long userId, int groupId) {
        // No server is reached and the user and group ids are ignored: the photo is only encoded,
        // and its id counts up from 1 across all requests, where the real request uploads the
        // image to VK.
        return new VKRequest() {
            @Override
            protected Object answer() {
                if( image.bitmap == null ) {
                    return new VKError("There is no image to upload");
                }
                int quality = Math.max(0, Math.min(100, Math.round(image.parameters.quality * 100)));
                try {
                    if( !image.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, new ByteArrayOutputStream()) ) {
                        return new VKError("The image could not be encoded");
                    }
                } catch (IllegalStateException e) {
                    return new VKError("The image could not be encoded: " + e.getMessage());
                }
                VKApiPhoto photo = new VKApiPhoto();
                photo.id = ++sPhotoCount;
                VKPhotoArray photos = new VKPhotoArray();
                photos.add(photo);
                return photos;
            }
        };
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
