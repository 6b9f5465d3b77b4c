package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * The user's face recognition settings from the server; the secret key arrives encrypted.
 */
public class FaceRecognition implements Serializable {
    public String faceSecretKey;
}
