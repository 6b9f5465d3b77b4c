package cn.com.garrolix.corelib.model;

/**
 * A language choice: its type (for example "zh-CN" or "en") and the server's id for it.
 */
public class LanguageEntity {
    public String languageId;
    public String languageType;
}
