/*
 * Serializable holder of one flag about saving to the photo album.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class SystemParams implements Serializable {
    public boolean IsSaveToPhotoAlbum;
}
