package it.solvenor.madcommercemobile.madimage;

/**
 *  Classe POJO per un elemento media (immagine o video).
 */
public class MediaElement {
    public int mPosition;
    public int mId;
    public String mCreation;
    public String mModified;
    /**
     * Boxed, so it stays null until set, and unboxing it then throws.
     */
    public Boolean mVideo;
    public String mFile;
    public String mUrl;

    public int pdfTextId;
    public int issueTextId;
    public int newsId;
    public int posId;
    public int shortcutId;
    public int serviceId;
}
