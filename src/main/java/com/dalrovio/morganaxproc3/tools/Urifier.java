package com.dalrovio.morganaxproc3.tools;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This is a helper class, that handles a broken out URI.
 */
public class Urifier {

    /**
     * The constructor tries these in a fixed order, and the first match decides how the string is
     * split.
     */
    private static final String WindowsFilePath = "^(file:/*)?([a-z]):(.*)";
    private static final String FileWithAuthority = "^file://([^/]+)(/.*)?$";
    private static final String ExplicitFilePath = "^file:(.*)$";
    private static final String SchemePath = "^([a-z]+):(.*)$";
    private static final String NoSchemeAuthority = "^//([^/]+)(/.*)?$";

    private static final Pattern PatternWindowsFilePath = Pattern.compile(WindowsFilePath,Pattern.CASE_INSENSITIVE);
    private static final Pattern PatternFileWithAuthority = Pattern.compile(FileWithAuthority,Pattern.CASE_INSENSITIVE);
    private static final Pattern PatternExplicitFilePath = Pattern.compile(ExplicitFilePath, Pattern.CASE_INSENSITIVE);
    public static final Pattern PatternSchemePath = Pattern.compile(SchemePath, Pattern.CASE_INSENSITIVE);
    private static final Pattern PatternNoSchemeAuthority = Pattern.compile(NoSchemeAuthority, Pattern.CASE_INSENSITIVE);
    
    /**
     * The scheme, if any.
     */
    private String theScheme;
    /**
     * True if the scheme has been given explicitly.
     */
    private boolean schemeExplicit;
    /**
     * The authority, if any.
     */
    private String theAuthority;
    /**
     * The drive letter, if any.
     */
    private Character theDriveLetter;
    /**
     * The path (unescaped)
     */
    private String thePath;
    /**
     * True if the scheme uses hierarchical structure.
     */
    private boolean isHierarchical;

    /**
     * Has the parsed URI a scheme?
     *
     * @return TRUE if there is a scheme
     */
    public boolean hasScheme() {
        return (theScheme != null);

    }

    /**
     * The scheme, if any.
     *
     * @return the scheme
     */
    public String getScheme() {
        return theScheme;
    }

    /**
     * Has the URI explicit a scheme?
     *
     * @return TRUE if scheme was given explicitly
     */
    public boolean schemeIsExplicit() {
        return schemeExplicit;
    }

    /**
     * Has the parsed URI an authority?
     *
     * @return TRUE is there is an authority
     */
    public boolean hasAuthority() {
        return (theAuthority != null);
    }

    /**
     * The authority, if any.
     *
     * @return the authority
     */
    public String getAuthority() {
        return theAuthority;
    }

    /**
     * Has the URI a Windows drive letter?
     *
     * @return TRUE if there is a drive letter
     */
    public boolean hasDriveLetter() {
        return (theDriveLetter != null);

    }

    /**
     * The drive letter, if any.
     *
     * @return the drive letter
     */
    public Character getDriveLetter() {
        return theDriveLetter;
    }

    /**
     * The decoded path part of the URI.
     *
     * @return the path
     */
    public String getPath() {
        return thePath;
    }

    /**
     * Is the path absolute?
     *
     * @return true if the path is absolute
     */
    public boolean pathIsAbsolute() {
        return thePath.startsWith("/");
    }
    
    /**
     * Is the URI hierarchical?
     * 
     * @return TRUE if it is hierarchical
     */
    public boolean isHiearchical() {
        return isHierarchical;
    }

    private Urifier() {
    }

    /**
     * Try to interpret a String as URI.
     *
     * @param uri the uri to be parsed
     * @param windowsAllowed Should DOS filepaths be accepted?
     * @param backslashAsSlash Should backslashes be seen as "/" or not
     *
     */
    public Urifier(String uri, boolean windowsAllowed, boolean backslashAsSlash) {
        boolean done = false;
        String working = uri;
        // Backslashes become slashes only when both flags are set, e.g. "C:\dir\a.xml" is matched
        // as "C:/dir/a.xml".
        if (windowsAllowed && backslashAsSlash) {
            working = uri.replaceAll("\\\\", "/");
        }
        // Empty input is a relative, hierarchical, empty path with no scheme.
        if (working.length() == 0) { //empty filepath
            theScheme = null;
            schemeExplicit = false;
            theAuthority = null;
            theDriveLetter = null;
            thePath = "";
            isHierarchical=true;
            done = true;
        }
        // done stays false, but the later branches give the same result: no pattern matches "//",
        // and fixPath turns it into "/".
        if (!done && working.equals("//")) { //"//" wordt "/"
            theScheme = null;
            schemeExplicit = false;
            theAuthority = null;
            theDriveLetter = null;
            thePath = "/";
            isHierarchical=true;
        }
        // This must run before the generic scheme test, or "c:/x" would be read as scheme "c"
        // rather than drive letter c.
        if (!done && windowsAllowed && Pattern.matches(WindowsFilePath, working.toLowerCase())) {
            done = true;
            Matcher mm = PatternWindowsFilePath.matcher(working);
            mm.find();
            if (mm.group(1) != null) {
                theScheme = "file";
                schemeExplicit = true;
            } else {
                theScheme = "file";
                schemeExplicit = false;
            }
            theAuthority = null; // Windows File URI doesn't accept Authority.
            theDriveLetter = mm.group(2).charAt(0);
            thePath = fixPath(mm.group(3));
            isHierarchical=true;
        }
        if (!done && Pattern.matches(FileWithAuthority, working.toLowerCase())) {
            done = true;
            Matcher mm = PatternFileWithAuthority.matcher(working);
            mm.find();
            theScheme = "file";
            schemeExplicit = true;
            theAuthority = mm.group(1);
            theDriveLetter = null;
            isHierarchical=true;
            thePath = fixPath(mm.group(2));
        }
        if (!done && Pattern.matches(ExplicitFilePath, working.toLowerCase())) {
            done = true;
            Matcher mm = PatternExplicitFilePath.matcher(working);
            mm.find();
            theScheme = "file";
            schemeExplicit = true;
            theAuthority = null;
            theDriveLetter = null;
            isHierarchical=true;
            thePath = fixPath(mm.group(1));
        }

        // For other schemes, everything after the colon becomes the path, without fixPath and
        // without splitting out an authority.
        if (!done && Pattern.matches(SchemePath, working.toLowerCase())) {
            done = true;
            Matcher mm = PatternSchemePath.matcher(working);
            mm.find();
            theScheme = mm.group(1);
            schemeExplicit = true;
            theDriveLetter = null;
            if (mm.group(2) != null) {
                thePath = mm.group(2);
            }
            // Schemes not listed count as hierarchical only if the path holds a "/", e.g.
            // "tag:abc" does not.
            if (theScheme.equals("http") || theScheme.equals("https") || theScheme.equals("ftp")) {
                isHierarchical=true;
            } else if (theScheme.equals("mailto") || theScheme.equals("urn") || theScheme.equals("doi")) {
                //hier is geen Hierarchie mogelijk...
                isHierarchical=false;
            } else {
                // path kan "" zijn -> geen hierarchie...
                isHierarchical=thePath.contains("/");
            }
        }
        if (!done && Pattern.matches(NoSchemeAuthority, working.toLowerCase())) {
            done = true;
            Matcher mm = PatternNoSchemeAuthority.matcher(working);
            mm.find();
            theScheme = null;
            schemeExplicit = false;
            theAuthority = mm.group(1);
            theDriveLetter = null;
            thePath = fixPath(mm.group(2));
            isHierarchical=true;
        }

        if (!done) {
            // We have the default plain relative path.
            done = true;
            theScheme = null;
            schemeExplicit = false;
            theAuthority = null;
            theDriveLetter = null;
            thePath = fixPath(working);
            isHierarchical=true;
        }
    }
    /**
     * Encode the path, using valid percent-encoding.
     */
    public void fixupPath() {
        // Only these four characters are encoded; "%" is left alone, so existing escapes keep
        // their meaning.
        thePath = thePath
                .replaceAll("\\?", "%3F")
                .replaceAll("#", "%23")
                .replaceAll(" ", "%20") // spatie naar %20
                .replaceAll("\\\\", "%5C");
    }

    /**
     * Combine with a base uri.
     *
     * @param baseUri URi whith respect to which the current uri is evaluated
     * @return A combined Uri as Urifier
     */
    public Urifier combine(Urifier baseUri) {
        Urifier result = new Urifier();

        // The result always takes its scheme from the base, or "file" when the base has none, and
        // always marks it explicit.
        if (baseUri.getScheme() != null) {
            result.theScheme = baseUri.getScheme();
        } else {
            result.theScheme = "file";
        }
        result.schemeExplicit = true;
        if (hasAuthority()) {
            result.theAuthority = getAuthority();
        } else if (baseUri.hasAuthority()) {
            result.theAuthority = baseUri.getAuthority();
        } else {
            result.theAuthority = null;
        }
        // The drive letter always comes from the base, even when this URI has one.
        result.theDriveLetter = baseUri.getDriveLetter(); // window only...
        // Nu het path.
        if (pathIsAbsolute() || (hasAuthority() && (getPath().length()==0))) {
            result.thePath = getPath();
        } else {
            // A relative path replaces the base's last segment, e.g. base "/a/b.xml" with "c.xml"
            // gives "/a/c.xml".
            if (baseUri.getPath().endsWith("/")) {
                result.thePath = baseUri.getPath() + getPath();
            } else {
                //strip last part after "/"
                int pos = baseUri.getPath().lastIndexOf("/");
                result.thePath = baseUri.getPath().substring(0, pos + 1) + getPath();
            }
        }
        // remove ".." and "."
        // /some/../checkmate -> /checkmate
        // /we/././../xpaths -> /xpaths
        result.thePath = percentDecode(contractPath(result.thePath));
        // Dot segments are removed before decoding, so an encoded "%2E%2E" becomes ".." only
        // afterwards and is not contracted.
        return result;
    }

   /**
     * Construct the complete uri.
     *
     * @return the uri constructed from all available parts
     */
    public String construct() {
        StringBuilder sb = new StringBuilder();
        if (getScheme() != null) {
            sb = sb.append(getScheme() + ":");
        }
        if (getAuthority() != null) {
            sb = sb.append("//" + getAuthority());
        } else if ("file".equals(getScheme()) && pathIsAbsolute()) {
            sb = sb.append("//");
            if (hasDriveLetter()) {
                sb = sb.append("/");
            }
        }
        if (getDriveLetter() != null) {
            sb = sb.append(getDriveLetter() + ":");
        }
        sb = sb.append(getPath());
        return sb.toString();
    }
    /**
     * Decode percent-escapes of unreserved characters in the provided URI
     * component; all other escapes are kept.
     */
    private String percentDecode(String in) {
        StringBuffer buf = new StringBuffer();
        String remainder = in;
        int p = remainder.indexOf("%");
        while (p >= 0) {
            // Add in, upto p.
            buf = buf.append(remainder.substring(0, p));
            remainder = remainder.substring(p);
            //look ahead
            if (remainder.length() < 3) {
                p = -1;
                continue;
            }
            char c1 = remainder.charAt(1);
            char c2 = remainder.charAt(2);
            if (isHex(c1) && isHex(c2)) {
                // E.g. "%41" becomes "A", while "%2F" is kept as an escape because "/" is not
                // unreserved.
                char c = (char) (Integer.parseInt("" + c1, 16) * 16 + Integer.parseInt("" + c2, 16));
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '-') || (c == '.') || (c == '_') || (c == '~')) {
                    buf = buf.append(c);
                } else {
                    buf = buf.append(remainder.substring(0, 3));
                }
                remainder = remainder.substring(3);
            } else {
                // A "%" not followed by two hex digits is kept literally, e.g. "%zz".
                buf = buf.append("%");
                remainder = remainder.substring(1);
            }
            p = remainder.indexOf("%");
        }
        buf = buf.append(remainder);
        return buf.toString();
    }

    private boolean isHex(char c) {
        return ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'));
    }

    /**
     * Dechunks a path to remove ..'s and also chunks that would contract to
     * nothing (e.g. /xyz/./abc -> /xyz/abc)
     */
    private String contractPath(String path) {
        // A leading "/" yields an empty first chunk, which rejoining turns back into the leading
        // slash. E.g. "/a/../b" gives "", "a", "..", "b" and then "/b".
        String[] chunks = path.split("/");
        Stack<String> chunkStack = new Stack<String>();
        for (String chunk : chunks) {
            if (chunk.equals("..")) {
                // pop last (if any), but keep the empty root chunk of an absolute path
                if (!chunkStack.isEmpty() && !(chunkStack.size() == 1 && chunkStack.peek().isEmpty())) {
                    chunkStack.pop();
                }
            } else if (chunk.equals(".")) {
                // ignore chunk
            } else {
                //push chunk
                chunkStack.push(chunk);
            }
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < chunkStack.size(); i++) {
            buf = buf.append(chunkStack.elementAt(i));
            if (i != chunkStack.size() - 1) {
                buf = buf.append("/");
            }
        }
        // split drops trailing empty strings, so a trailing slash has to be restored here.
        if (path.endsWith("/") || (path.endsWith("/..") && !chunkStack.isEmpty())) {
            return buf.toString() + "/";
        } else {
            return buf.toString();
        }
    }

    /**
     * Replace multiple leading slash characters by a single slash.
     * @param path input path string
     * @return resulting path
     */
    private String fixPath(String path) {
        if (path != null) {
            // E.g. "///x" becomes "/x"; a single leading slash is unchanged, and null gives "".
            return path.replaceAll("^//+", "/");
        } else {
            return "";
        }
    }    
}
