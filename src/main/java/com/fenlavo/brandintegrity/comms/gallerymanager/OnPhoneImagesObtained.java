/*
 * Callback that receives either a Vector of PhoneAlbum results or an error signal.
 */
package com.fenlavo.brandintegrity.comms.gallerymanager;

import java.util.Vector;

public interface OnPhoneImagesObtained {
    void onComplete(Vector<PhoneAlbum> albums);

    void onError();
}
