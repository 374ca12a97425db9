package nl.norrato.downloadmanagerplugin;

import android.webkit.MimeTypeMap;

public class MimeType
{
    public static String getType(String url)
    {
        String suffix = getSuffix(url);
        if (null == suffix)
        {
            return null;
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    private static String getSuffix(String filename)
    {
        if (null == filename)
        {
            return null;
        }

        // The extension is the text after the last dot of the URL's file name, without its query
        // or fragment, e.g. "files/a.tar.gz?v=2" gives "gz". No dot gives null.
        String name = filename.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf("/") + 1);
        int dotPos = name.lastIndexOf(".");
        if (-1 != dotPos)
        {
            return name.substring(dotPos + 1);
        }

        return null;
    }
}
