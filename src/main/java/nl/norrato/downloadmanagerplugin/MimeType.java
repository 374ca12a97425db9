package nl.norrato.downloadmanagerplugin;

public class MimeType
{
    public static String getType(String url)
    {
        String suffix = getSuffix(url);
        if (null == suffix)
        {
            return null;
        }

        String type = new MimeTypeMap().get(suffix);
        return type;
    }

    private static String getSuffix(String filename)
    {
        if (null == filename)
        {
            return null;
        }

        // The extension is the text after the last dot of the whole URL, e.g. "files/a.tar.gz"
        // gives "gz". No dot gives null.
        int dotPos = filename.lastIndexOf(".");
        if (-1 != dotPos)
        {
            return filename.substring(dotPos + 1);
        }

        return null;
    }
}
