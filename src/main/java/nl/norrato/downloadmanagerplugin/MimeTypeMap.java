package nl.norrato.downloadmanagerplugin;

/**
 * Extension to MIME type, from the platform's table. Unknown extensions give null.
 */
public class MimeTypeMap
{
    public String get(String suffix)
    {
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }
}
