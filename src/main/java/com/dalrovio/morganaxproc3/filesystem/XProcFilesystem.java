/*
 * Resolves, reads and writes resources for an XProc processor. A URI is first looked up in an XML
 * catalog resolver; a file or scheme-less result gets a file-backed descriptor, and any other
 * scheme gets a descriptor that fetches it with a lazy HTTP GET. The same instance serves as SAX
 * entity resolver and Source resolver, and runs file system operations such as listing, copying,
 * moving, deleting, creating folders and touching files; several of these consult the catalog
 * first and accept only the file scheme. It also executes p:http-request calls with Apache
 * HttpClient, follows redirects by recursion and turns responses, including multipart bodies
 * parsed with JavaMail, into XProcResponse documents. Content types are guessed from a static
 * extension table shared by all instances, then from the JDK file name map, then default to
 * application/octet-stream.
 */
package com.dalrovio.morganaxproc3.filesystem;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.ResourceResolver;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.HttpRequestStep;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.FileNameMap;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xmlresolver.CatalogResolver;
import org.xmlresolver.ResolvedResource;

/**
 * Implements the three resolver interfaces so that SAX entity lookups, Source lookups and
 * descriptor lookups all go through the same catalog and the same choice between file and HTTP
 * descriptors.
 */
public class XProcFilesystem implements 
		EntityResolver,
		ResourceResolver,
		SaxSourceResolver {
	/**
	 * Read once when the class loads; true when the os.name system property starts with "Windows".
	 */
	public final static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
	/**
	 * Second fallback in guessContentType, asked only when TheContentTypeMap has no entry for the
	 * extension.
	 */
	private final static FileNameMap MIMETYPES = URLConnection.getFileNameMap();

	/**
	 * Static, so every instance shares one table. The first constructor that finds it empty fills
	 * it, and setMapping only adds keys that are not present yet.
	 */
	private final static HashMap<String, String> TheContentTypeMap = new HashMap<String, String>();
	/**
	 * Shared by the clients from makeClient and by the per-call clients in doHttpRequest, so
	 * cookies set by one response are sent with later requests from this instance until
	 * resetCookies clears them.
	 */
	private final MyCookieStore theCookieStore = new MyCookieStore();
	/**
	 * Used only by makeClient. doHttpRequest builds its own configuration and turns redirect
	 * handling off.
	 */
	private final RequestConfig globalConfig;
	private final RedirectStrategy theStrategy;
	/**
	 * Consulted before every resolution and catalog lookup; setCatalogs adds catalogs to it.
	 */
	private final CatalogResolver theXMLResolver;
	private final XProcConfiguration theConfiguration;
		
	/**
	 * Searches for the exact substring "; charset=", with one space and in lowercase, takes
	 * everything after it and strips one leading and one trailing quote. Example: text/xml;
	 * charset="ISO-8859-1" gives ISO-8859-1. The value "text/xml;charset=utf-8" has no space, so
	 * it does not match and the result is "UTF-8" or null, depending on defaultToUTF8.
	 */
	public static String getCharEncoding(String content_type, boolean defaultToUTF8) {
		String result = null;
		String charSeparator = "; charset=";
		if (content_type!=null) {
			int charIndex = content_type.indexOf(charSeparator);
			if (charIndex!=-1) {
				result = content_type.substring(charIndex+charSeparator.length());
				if (result.startsWith("\"") || result.startsWith("'")) {
					result = result.substring(1);
				}
				if (result.endsWith("\"") || result.endsWith("'")) {
					result = result.substring(0,result.length()-1);
				}
			}
		}
		if (result!=null) return result;
		if (defaultToUTF8) return "UTF-8";
		else return null;
	}
	
	
	/**
	 * Returns the text before the first ';' without trimming it. Example: "text/html;
	 * charset=utf-8" gives "text/html". A null argument throws NullPointerException.
	 */
	public static String getContentType(String content_type) {
		if (content_type.contains(";")) {
			return content_type.split(";")[0];
		}
		return content_type;
	}
	
	/**
	 * Builds the catalog resolver and the HTTP defaults used by makeClient. The extension table is
	 * filled only when it is empty, so entries added through setMapping before a later instance is
	 * created are kept, and the built-in values are not written again.
	 */
	public XProcFilesystem(XProcConfiguration conf) {
		theConfiguration=conf;
		theXMLResolver = new CatalogResolver();
		
		if (TheContentTypeMap.size()==0) {
			//--- Own set --------------------------------------
			TheContentTypeMap.put("xml", "application/xml");
			TheContentTypeMap.put("xpl", "application/xproc+xml");
			TheContentTypeMap.put("xsd", "application/xml");
			TheContentTypeMap.put("rng", "application/xml");
			TheContentTypeMap.put("sch", "application/xml");
			TheContentTypeMap.put("xsl", "application/xslt+xml");
			TheContentTypeMap.put("xslt", "application/xslt+xml");
			TheContentTypeMap.put("txt", "text/plain");
			TheContentTypeMap.put("rnc", "text/plain");
			TheContentTypeMap.put("json", "application/json");
			TheContentTypeMap.put("zip", "application/zip");
			TheContentTypeMap.put("html", "text/html");
			TheContentTypeMap.put("xhtml", "application/xhtml+xml");
			TheContentTypeMap.put("zip", "application/zip");
			TheContentTypeMap.put("jpg", "image/jpeg");
			TheContentTypeMap.put("jpeg", "image/jpeg");
			TheContentTypeMap.put("png", "image/png");
			TheContentTypeMap.put("xq", "application/xquery");
			TheContentTypeMap.put("xql", "application/xquery");
			TheContentTypeMap.put("xqm", "application/xquery");
			TheContentTypeMap.put("xqy", "application/xquery");
			TheContentTypeMap.put("xquery", "application/xquery");
			TheContentTypeMap.put("xql", "text/plain");
			TheContentTypeMap.put("xqm", "text/plain");
			TheContentTypeMap.put("xqy", "text/plain");
			TheContentTypeMap.put("xquery", "application/xquery");
			TheContentTypeMap.put("gz", "application/gzip");
			TheContentTypeMap.put("md", "text/markdown");
			
			TheContentTypeMap.put("fo", "application/xml");
			TheContentTypeMap.put("fop", "application/xml");
			TheContentTypeMap.put("css", "text/css");
			TheContentTypeMap.put("pdf","application/pdf");
			TheContentTypeMap.put("wmf", "image/wmf");
			TheContentTypeMap.put("emf", "image/emf");
			TheContentTypeMap.put("bmp", "image/bmp");
			TheContentTypeMap.put("gif", "image/gif");
			TheContentTypeMap.put("tiff", "image/tiff");
			TheContentTypeMap.put("tif", "image/tiff");
			
			TheContentTypeMap.put("nvdl", "application/xml");
			TheContentTypeMap.put("odd", "application/tei+xml");
			
			TheContentTypeMap.put("scm", "application/xml");
			TheContentTypeMap.put("svg", "image/svg+xml");
			TheContentTypeMap.put("dtd", "text/plain");
		}
		// Default cookie spec and a default redirect strategy, so clients from makeClient follow
		// redirects on their own. This differs from doHttpRequest.
		globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT).build();
		theStrategy = new DefaultRedirectStrategy();
	}
	
	
	/**
	 * The first mapping for an extension wins, so this cannot change a built-in entry or an
	 * earlier call. guessContentType lowercases the extension before the lookup, so a key
	 * containing capitals is never matched.
	 */
	public void setMapping(String ext, String contentType) {
		if (!TheContentTypeMap.containsKey(ext)) TheContentTypeMap.put(ext, contentType);
	}

	/**
	 * Each HTTPResourceDescriptor gets its own client from here. Because content compression is
	 * disabled, no Accept-Encoding header is added and compressed bodies are not decoded
	 * automatically.
	 */
	private CloseableHttpClient makeClient() {
		return HttpClients.custom()
				.setDefaultRequestConfig(globalConfig)
				.setRedirectStrategy(theStrategy)
				.setDefaultCookieStore(theCookieStore)
				.disableContentCompression()
				.build();
	}
	
	/**
	 * Clears the shared store, so the next request from any client of this instance starts without
	 * cookies.
	 */
	public void resetCookies() {
		theCookieStore.clear();
	}

	/**
	 * Each entry is parsed as a URI, opened as a URL stream and registered with that stream and
	 * its system id. Any failure, for example a relative URI that cannot become a URL, is printed
	 * to stderr and that entry is skipped, so one bad catalog does not stop the rest.
	 */
	public void setCatalogs(List<String> catalogs) {
		if (theXMLResolver!=null) {
			for (String catalog:catalogs) {
				try {
					URI cat = new URI(catalog);
					InputSource res = new InputSource(cat.toURL().openStream());
					res.setSystemId(catalog);
					theXMLResolver.getConfiguration().addCatalog(cat, res);
				} catch (Exception e) {
					System.err.println("Unable to set catalog from '"+catalog+"': "+e.getMessage());
					continue;
				}
			}
		}
	}
	
	@Override
	public ResourceDescriptor getResourceDescriptor(String href, String base, MorganaPKG.UriSpaces spaces) throws URISyntaxException {
		final URI theURI;
		if (href.trim().length()==0 ) {
			theURI=new URI(base);	
		} else {
			URI location = new URI(href);			
			if (location.isAbsolute()==false && base!=null) {
				URI absBase = new URI(base);
				theURI=absBase.resolve(location);
			} else {
				theURI = location;
			}
		}
		
		return resolveResource(theURI, spaces);
	}
	
	@Override
	public synchronized Source resolveSource(String href, String base, MorganaPKG.UriSpaces spaces) throws URISyntaxException, IOException  {
		Source theResult=null;
		final URI theURI;
		// Parsed before the blank check, so a malformed href throws URISyntaxException even when
		// it would have been replaced by the base.
		URI location = new URI(href);
		if (href.trim().length()==0 ) {
			theURI=new URI(base);
		} else if (location.isAbsolute()==false ) {
			URI absBase = new URI(base);
			theURI=absBase.resolve(href);		
		} else {
			theURI = location;
		}
		ResolvedResource rr = theXMLResolver.resolveURI(href, base);
		if (rr==null) {
			ResourceDescriptor rd=createResourceDescriptor(theURI, null);
			theResult = new StreamSource(rd.getInputStream(), rd.getURI().toString());
		} else {
			ResourceDescriptor rd=createResourceDescriptor(theURI, rr.getResolvedURI());
			XS_AnyURI anyuri = rd.getResolvedURI();
			if (anyuri==null) anyuri = rd.getURI();
			theResult = new StreamSource(rd.getInputStream(), anyuri.toString());
		}
		return theResult;
	}
	

	/**
	 * Asks the catalog with the full URI string and no base. On a match, the descriptor reports
	 * the original URI but reads from the resolved one. The method is synchronized on the
	 * instance, so concurrent resolutions run one at a time.
	 */
	public synchronized ResourceDescriptor resolveResource(URI theURI, MorganaPKG.UriSpaces spaces) {
		ResourceDescriptor theResult;
		ResolvedResource rr = theXMLResolver.resolveURI(theURI.toString(), null);
		if (rr==null) {
			theResult=createResourceDescriptor(theURI, null);
		} else {
			theResult=createResourceDescriptor(theURI, rr.getResolvedURI());
		}
		return theResult;
	}

	/**
	 * The scheme of the URI that will actually be read decides the type. No scheme or "file" gives
	 * a FileResourceDescriptor, and every other scheme gives an HTTPResourceDescriptor. Neither
	 * constructor sends a request or opens a file.
	 */
	private synchronized ResourceDescriptor createResourceDescriptor(URI theURI,URI resolvedURI) {
		ResourceDescriptor result=null;
		final URI theRealURI;//Resolved
		if (resolvedURI!=null) theRealURI=resolvedURI;
		else theRealURI=theURI;
		if ((theRealURI.getScheme()==null) || "file".equals(theRealURI.getScheme())) {
			result=new FileResourceDescriptor(theURI, theRealURI);
		} else {
			result=new HTTPResourceDescriptor(theURI, theRealURI);
		}
		return result;
	}
	
	/**
	 * Uses toASCIIString, so non-ASCII characters are percent-encoded before the lookup. Without a
	 * catalog entry the input URI comes back unchanged.
	 */
	public synchronized URI catalogLookup(URI theURI) {
		URI theResult;
		ResolvedResource rr = theXMLResolver.resolveURI(theURI.toASCIIString(), null);
		if (rr==null) theResult=theURI;
		else theResult=rr.getResolvedURI();
		return theResult;
	}
	
	@Override
	public synchronized InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		ResolvedResource resolvedResource=theXMLResolver.resolveEntity(null, publicId, systemId, null);
		if (resolvedResource!=null) {
			return new InputSource(resolvedResource.getInputStream());
		} else {
			try {
				URI theURI = new URI(systemId);
				ResourceDescriptor rd=createResourceDescriptor(theURI, null);
				InputSource result = new InputSource(rd.getInputStream());
				result.setPublicId(publicId);
				result.setSystemId(systemId);
				result.setEncoding(rd.getCharset());
				return result;
			} catch (URISyntaxException e){
				throw new IOException("Invalid URI: "+e.getMessage());
			} catch (NoSuchFileException nsfe) {
				// Files.newInputStream signals a missing file with NoSuchFileException. Rethrowing
				// it as SAXNotRecognizedException lets the parser see a SAX error rather than an
				// I/O error.
				throw new SAXNotRecognizedException(nsfe.getMessage());
			}
		}
	}
	
	 /**
	  * Callback handed to XProcResponse so that it can release what makeResults leaves open,
	  * namely the response and its client.
	  */
	 interface ResourceHolder {
		public void close() throws IOException;
	}
	
	/**
	 * After the catalog lookup, a URI without a scheme or with "file" is accepted. The descriptor
	 * lists the resolved path; the depth rules are explained in
	 * FileResourceDescriptor.getDirectoryList.
	 */
	public FSEntry getDirectoryList(URI theURI,boolean attributes,int depth,boolean unlimited) throws IOException,UnknownSchemeException,ProtectedResourceException {
		URI theResolved=catalogLookup(theURI);		
		if (theResolved.getScheme()!=null && "file".equals(theResolved.getScheme())==false) {
			throw new UnknownSchemeException(theResolved);
		}
		return new FileResourceDescriptor(theURI, theResolved).getDirectoryList(attributes, depth,unlimited);
	}

	/**
	 * Unlike getDirectoryList, this requires the "file" scheme explicitly, so a scheme-less URI is
	 * rejected. A directory yields its own entry with attributes and depth 0, so no children are
	 * listed. A file yields an entry with its guessed content type. An IllegalArgumentException
	 * from new File(URI), such as for a URI with a query or fragment, is turned into an
	 * IOException.
	 */
	public FSEntry getFileInfo(URI theURI) throws IOException,UnknownSchemeException,ProtectedResourceException {
		URI theResolved=catalogLookup(theURI);		
		if ("file".equals(theResolved.getScheme())==false) {
			throw new UnknownSchemeException(theResolved);
		}
		try {
			File testF = new File(theResolved);
			if (testF.exists()==false) throw new IOException("Not existing.");
			if (testF.isDirectory()) return getDirectoryList(theResolved, true, 0,false);
			else return new FSEntry(testF,guessContentType(testF),true);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Missing parent folders are created first. PrintWriter then creates or truncates the file,
	 * and an unknown encoding name fails with UnsupportedEncodingException, which is an
	 * IOException.
	 */
	public void storeDocument(String content,URI theURI,String encoding) throws IOException {
		if (theURI.getScheme()!=null && "file".equals(theURI.getScheme())==false) {
			throw new IOException("Storing to schema '"+theURI.getScheme()+"' not supported yet.");
		}
		File theFile = new File(theURI);
		checkFolderOrCreate(theFile.getParentFile());
		PrintWriter pw = new PrintWriter(theFile,encoding);
		pw.append(content);
		pw.close();
	}

	/**
	 * Copies the file's bytes over any existing target. Parent folders are created only when the
	 * target path has a parent.
	 */
	public void storeDocument(File f,URI theURI) throws IOException {
		if (theURI.getScheme()!=null && "file".equals(theURI.getScheme())==false) {
			throw new IOException("Storing to schema '"+theURI.getScheme()+"' not supported yet.");
		}
		File theFile = new File(theURI);
		if (theFile.getParentFile()!=null) checkFolderOrCreate(theFile.getParentFile());
		Files.copy(f.toPath(), theFile.toPath(),StandardCopyOption.REPLACE_EXISTING) ;
	}

	
	/**
	 * With a URI, the catalog-resolved location must be an existing directory using the file
	 * scheme, and the file is created inside it. With a null URI, the default temporary directory
	 * is used. Either way the result is the file URI of the new, empty file.
	 */
	public URI createTempFile(URI theURI,String prefix,String suffix,boolean deleteOnExit) throws UnknownSchemeException, ProtectedResourceException, IOException {
		try {
			Path result =null;
			if (theURI!=null) {
				URI theResolved=catalogLookup(theURI);		
				if ("file".equals(theResolved.getScheme())==false) {
					throw new UnknownSchemeException(theResolved);
				}
				File testF = new File(theResolved);
				if (testF.exists()==false) throw new IOException("Not existing.");
				if (testF.isDirectory()==false) throw new IOException("Not a directory.");
				result = Files.createTempFile(testF.toPath(),prefix,suffix);
			} else {
				// Prefixes shorter than three characters are lengthened; for example "ab" becomes
				// "ab-temp-". A null prefix throws NullPointerException on this path.
				if (prefix.length()<3) prefix=prefix+"-temp-";
				result = Files.createTempFile(prefix,suffix);
			}
			File resultF=result.toFile();
			// Registers deletion for when the JVM exits normally; until then the file stays.
			if (deleteOnExit) resultF.deleteOnExit();
			return resultF.toURI();
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Unlike the other operations, there is no catalog lookup here, and the "file" scheme is
	 * required. It returns false when nothing exists and true once the resource is removed. A
	 * non-empty directory is removed only when recursive is set; otherwise the result is
	 * IOException "Not empty.".
	 */
	public boolean deleteResource(URI source,boolean recursive) throws IOException {
		URI theResolved_source=source;
		if ("file".equals(theResolved_source.getScheme())==false) {
			throw new UnknownSchemeException(theResolved_source);
		}
		File f=new File(theResolved_source);
		if (f.exists()==false) return false;
		if (f.isDirectory() ) {
			File[] l = f.listFiles();
			if (l!=null && l.length!=0 && recursive==false) {
				throw new IOException("Not empty.");
			}
			// Children go first, because a directory can only be deleted once it is empty. The
			// directory itself is then deleted once, without the retry loop.
			deleteFiles(l);
			Files.delete(f.toPath());
		} else {
			delete(f.toPath());
		}
		return true;
	}
	
	/**
	 * Depth-first: the contents of a subdirectory are removed before the subdirectory itself is
	 * deleted through the retrying delete.
	 */
	private void deleteFiles(File[] list) throws IOException {
		for (File f:list) {
			if (f.isDirectory()) deleteFiles(f.listFiles());
			delete(f.toPath());
		}
	}
	
	// Retries deletion, since files may still be held open until garbage collection releases them
	private void delete(Path f) throws IOException {
		// Up to 1000 attempts, each failure followed by System.gc(). NoSuchFileException and
		// DirectoryNotEmptyException are FileSystemException subclasses, so they are retried as
		// well, and all of them end in the same IOException.
		int counter = 1000;
		boolean done=false;
		do {
			try {
				Files.delete(f);
				done=true;
			} catch (FileSystemException fse) {
				System.gc();
			}
			counter=counter-1;
		} while (done==false && counter>0);
		if (done==false) throw new IOException("Unable to remove file .");
	}
	

	/**
	 * Both URIs must resolve to the file scheme. An existing target directory receives the source
	 * under its own name, replacing any entry of that name; for example, moving /a/x.txt to /b
	 * gives /b/x.txt. An existing target file causes an IOException whose message is one of the
	 * constants below, depending on whether the source is a directory. Any other target path is
	 * the exact destination.
	 */
	public void moveResource(URI source,URI target) throws UnknownSchemeException, ProtectedResourceException, IOException {
		try {
			URI theResolved_source=catalogLookup(source);		
			if ("file".equals(theResolved_source.getScheme())==false) {
				throw new UnknownSchemeException(theResolved_source);
			}
			URI theResolved_target=catalogLookup(target);		
			if ("file".equals(theResolved_target.getScheme())==false) {
				throw new UnknownSchemeException(theResolved_target);
			}
			File src = new File(source);
			File dest = new File(target);
			if (dest.exists() && dest.isDirectory()){
				File theResolved = dest.toPath().resolve(src.toPath().getFileName()).toFile();
				Files.move(src.toPath(), theResolved.toPath(),StandardCopyOption.REPLACE_EXISTING);	
			} else {
				if (dest.exists() && dest.isFile()) {
					if (src.isDirectory()) {
						throw new IOException(XProcFilesystem.MESSAGE_C0157_C0158);
					} else {
						throw new IOException(XProcFilesystem.MESSAGE_C115);
					}
				}
				Files.move(src.toPath(), dest.toPath());
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
	
    /**
     * The messages are the constant names themselves, so callers can compare an exception's
     * message with these fields to tell the two failure cases apart.
     */
    public static final String MESSAGE_C0157_C0158 = "MESSAGE_C0157_C0158"; 
    public static final String MESSAGE_C115 = "MESSAGE_C115"; 

	/**
	 * Chosen by the kinds of the source and target. A file copied onto a file or a non-existing
	 * path becomes that path; for example, /a/x.txt to a missing /b/y creates /b/y. A file copied
	 * onto a directory goes inside it. A directory copied onto a directory or a missing path
	 * becomes a subfolder of the target. A directory copied onto a file fails with
	 * MESSAGE_C0157_C0158.
	 */
	private void copyResolvedResource(URI source,URI target,boolean overwrite)  throws UnknownSchemeException, ProtectedResourceException, IOException {
		File src = new File(source);
		if (src.exists()==false || (src.isDirectory()==false && src.isFile()==false)) {
			throw new FileNotFoundException("Resource '"+src.getPath()+"' not found.");
		}
		File dest = new File(target);
		if (src.isFile() && (dest.isFile() || dest.exists()==false)) {
			copyFile(src, dest, overwrite);
		} else {
			if (src.isFile() && (dest.isDirectory() || dest.exists()==false)) {
				copyFileToFolder(src, dest, overwrite);
			} else {
				if (src.isDirectory() && (dest.isDirectory() || dest.exists()==false)) {
					copyFolderToFolder(src, dest, overwrite);
				} else {
					throw new IOException(XProcFilesystem.MESSAGE_C0157_C0158);
				}
			}
		}
	}
	
	/**
	 * Both URIs pass through the catalog and must use the file scheme. The resolved URIs are the
	 * ones copied. An IllegalArgumentException from building a File is printed and rethrown as an
	 * IOException.
	 */
	public void copyResource(URI source,URI target,boolean overwrite)  throws UnknownSchemeException, ProtectedResourceException, IOException {
		try {
			URI theResolved_source=catalogLookup(source);		
			if ("file".equals(theResolved_source.getScheme())==false) {
				throw new UnknownSchemeException(theResolved_source);
			}
			URI theResolved_target=catalogLookup(target);		
			if ("file".equals(theResolved_target.getScheme())==false) {
				throw new UnknownSchemeException(theResolved_target);
			}
			copyResolvedResource(theResolved_source, theResolved_target, overwrite);
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
		
	/**
	 * The target is the parent, so /a/src copied to /b produces /b/src. If /b/src exists as a
	 * plain file, overwrite replaces it with an empty folder that is then filled; without
	 * overwrite, nothing of this folder is copied. An existing folder is merged, and each file
	 * inside follows the overwrite rule.
	 */
	private void copyFolderToFolder(File source, File target,boolean overwrite) throws IOException   {
		checkFolderOrCreate(target);
		File realTarget = new File(target,source.getName());
		boolean createFolder=true;
		Path rtPath = realTarget.toPath();
		if (Files.exists(rtPath)==false) {
			checkFolderOrCreate(rtPath);
		} else {
			if (Files.isDirectory(rtPath)==false) {
				if (overwrite) {
					Files.delete(rtPath);
					Files.createDirectory(rtPath);
				} else {
					createFolder=false;
				}
			}
		}
		if (createFolder) {
			for (File c: source.listFiles()) {
				if (c.isFile()) {
					copyFileToFolder(c, realTarget, overwrite);
				} else {
					if (c.isDirectory()) {
						copyFolderToFolder(c, realTarget, overwrite);
					}
				}
			}
		}
	}
	
	/**
	 * Creates the folder when it is missing, then copies into folder/filename, so the source name
	 * is kept.
	 */
	private void copyFileToFolder(File source, File target,boolean overwrite) throws IOException   {
		checkFolderOrCreate(target);
		Path realTarget = target.toPath().resolve(source.toPath().getFileName());
		copyFile(source, realTarget.toFile(), overwrite);
	}
	
	/**
	 * An existing target is left alone unless overwrite is set. File attributes such as the
	 * modification time are copied along with the bytes.
	 */
	private void copyFile(File source, File target,boolean overwrite) throws IOException   {
		Path sPath = source.toPath();
		Path tPath = target.toPath();
		if (Files.exists(tPath)==false || overwrite) {
			// If Target parent directory does not exist...
			checkFolderOrCreate(tPath.getParent());
			Files.copy(sPath, tPath,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);
		} 
	}
	
	/**
	 * Static synchronized, so directory creation from every instance is serialized on the class
	 * lock. Files.createDirectories throws if a path component is an existing file.
	 */
	private static synchronized void checkFolderOrCreate(Path target) throws IOException   {
		if (Files.exists(target)==false) {
			Files.createDirectories(target);
		}
	}
	
	/**
	 * mkdirs reports failure only through its return value, which is ignored here, so a failure
	 * shows up later when the file itself is written.
	 */
	private static synchronized void checkFolderOrCreate(File targetFolder) {
		if (targetFolder.exists()==false) targetFolder.mkdirs();
	}
	
	/**
	 * Returns false when the directory already exists, and throws when the path is an existing
	 * file. Missing parents are created too. When mkdirs fails an exception is thrown, so a
	 * returned true means the folder was created.
	 */
	public synchronized boolean mkdir(URI theURI) throws UnknownSchemeException, ProtectedResourceException, IOException {
		try {
			URI theResolvedURI=catalogLookup(theURI);		
			if ("file".equals(theResolvedURI.getScheme())==false) {
				throw new UnknownSchemeException(theResolvedURI);
			}
			File target = new File(theResolvedURI);
			if (target.exists() ) {
				if (target.isDirectory()) return false;
				else {
					throw new IOException("Resource already exists, but is not a directory");
				}
			}
			boolean succ = target.mkdirs();
			if (!succ) throw new IOException("Path possibily includes existing file");
			return succ;
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	
	/**
	 * A missing file is created empty, but its parent must already exist, since createNewFile
	 * fails otherwise. The modification time is then set to the given value, whether the file was
	 * just created or already there.
	 */
	public void doFileTouch(URI theURI,FileTime original) throws UnknownSchemeException, ProtectedResourceException, IOException {
		try {
			URI theResolvedURI=catalogLookup(theURI);		
			if ("file".equals(theResolvedURI.getScheme())==false) {
				throw new UnknownSchemeException(theResolvedURI);
			}
			File target = new File(theResolvedURI);
			if (target.exists()==false) {
				target.createNewFile();
			}
			Path p = target.toPath();
			Files.setLastModifiedTime(p, original);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	
	/**
	 * Executes an HTTP request. Redirects are followed by recursion, depth counting the redirects already followed.
	 */
	public XProcResponse doHttpRequest(XProcRequest request,Map params,int depth) throws XProcHttpException  {
		XProcResponse returnValue=null;
		HttpRequestBase requestBase =null; 
		try {		
			// Both checks throw XProcHttpException, which the first catch clause rethrows
			// unchanged, so an unsupported scheme or method never reaches the network.
			checkSchemeSupported(request.getURI());
			checkHTTPMethodSupported(request.getMethod());
			HttpVersion http_version=makeHttpVersion(params);
			// -1 means no limit. The value is compared with depth below, so follow-redirect 2
			// follows the hops at depth 0 and 1, and a third 3xx response is returned as the
			// result. A value of 0 follows none.
			int redirect =-1;
			if (params.contains(HttpRequestStep.Parameter_follow_redirect)) {
				redirect = ((XS_Integer) params.get(HttpRequestStep.Parameter_follow_redirect).first()).getValue().intValue();
			}
			
			boolean suppressCookies=false;
			if (params.contains(HttpRequestStep.Parameter_suppress_cookies)) {
				suppressCookies = ((XS_Boolean) params.get(HttpRequestStep.Parameter_suppress_cookies).first()).getBooleanValue();
			}
			// Clears the shared store before this hop. The request configuration also switches to
			// ignoring cookies when the parameter is true.
			if (suppressCookies) resetCookies();

			requestBase = makeRequest(request);
			if (http_version!=null) requestBase.setProtocolVersion(http_version);
		
			URI aURI = request.getURI().getAsURI();
			// The port is -1 when the URI gives none, and HttpClient then uses the scheme's
			// default port.
			HttpHost targetHost= new HttpHost(aURI.getHost(), aURI.getPort(),aURI.getScheme());
			String[] credentials = request.getCredentials();
			boolean doPreEmptive=request.doPreemptiveAuthentication();
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			UsernamePasswordCredentials includedCredentials=null;
			// Credentials are registered only when both the user and the password are present.
			// Their scope is limited to this host and port, and to the scheme returned by
			// makeAuthMethod.
			if (credentials[0]!=null && credentials[1]!=null) {
				includedCredentials = new UsernamePasswordCredentials(credentials[0],credentials[1]);
				credsProvider.setCredentials(new AuthScope(targetHost.getHostName(),targetHost.getPort(),
						AuthScope.ANY_REALM,
						makeAuthMethod(request.getAuthenticationMethod())), includedCredentials);
			}			 
			HttpClientContext context = HttpClientContext.create();
			context.setCredentialsProvider(credsProvider);
			// Putting a scheme into the auth cache makes HttpClient send the Authorization header
			// on the first request instead of waiting for a 401. A method other than Basic or
			// Digest leaves the cache empty, so nothing is sent pre-emptively.
			if (doPreEmptive) {
				theConfiguration.writeMessage("WARNING: Sending unrequested credentials");
				AuthCache authCache = new BasicAuthCache();
				if (request.getAuthenticationMethod().toUpperCase().equals("BASIC")) {
					BasicScheme basicAuth = new BasicScheme();
					authCache.put(targetHost, basicAuth);
				} else {
					if (request.getAuthenticationMethod().toUpperCase().equals("DIGEST")) {
						DigestScheme digestAuth = new DigestScheme();
						authCache.put(targetHost, digestAuth);
					}				
				}
				context.setAttribute(HttpClientContext.AUTH_CACHE, authCache );
			}
			// The per-request configuration carries the cookie spec, the redirect settings and the
			// connect timeout from the parameters, and it overrides the client defaults.
			requestBase.setConfig(makeRequestConfig(params));
			RequestConfig config = RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT).build();
			 // A new client for each hop, sharing the instance cookie store. Redirect handling is
			 // disabled, so 3xx responses come back here and are followed by the recursion below.
			 // The client is closed if execution fails; otherwise it is closed at a redirect or
			 // handed to the ResourceHolder in makeResults.
			 CloseableHttpClient httpClient = HttpClients.custom()
						.setDefaultRequestConfig(config)
						.disableRedirectHandling()
						.setDefaultCookieStore(theCookieStore)
						.build();

			CloseableHttpResponse response;
			try {
				response = httpClient.execute(targetHost,requestBase,context);
			} catch (IOException | RuntimeException ex) {
				httpClient.close();
				throw ex;
			}
			int rc = response.getStatusLine().getStatusCode();

			// Only 301 to 303 and 307 to 308 count as redirects; 304, 305 and 306 are returned as
			// ordinary responses. Example: a 302 at depth 0 with follow-redirect 1 is followed,
			// and a second 302 at depth 1 is returned.
			if ((rc>=301 && rc<=303 || rc>=307 && rc<=308) && (redirect==-1 || redirect>depth)) {
				Header newLoc = response.getFirstHeader("location");
				// Closed before the recursion, because the next hop builds its own client and
				// nothing from this response is kept. A relative Location value is resolved
				// against the current URI.
				response.close();
				httpClient.close();
				if (newLoc==null) throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,"No location header for redirect found.");
				URI newURI = aURI.resolve(newLoc.getValue());
				if (!aURI.getScheme().equalsIgnoreCase(newURI.getScheme()) || !aURI.getHost().equalsIgnoreCase(newURI.getHost()) || aURI.getPort() != newURI.getPort()) {
					request.setCredentials(null, null, request.getAuthenticationMethod(), false);
				}
				request.setLocation(XS_AnyURI.makeXS_AnyURI(newURI.toString()));
				if (suppressCookies) resetCookies();
				// The request is built again from scratch with only its location replaced, and its
				// credentials dropped when the new location has another scheme, host or port. With
				// suppression on, cookies are cleared before each hop too.
				return doHttpRequest(request,params,depth+1);
			}
			String contentType=null;
			// When present, this value replaces the response's Content-Type header for deciding
			// how the body is read.
			if (params.contains(HttpRequestStep.Parameter_override_content_type)) {
				contentType = params.get(HttpRequestStep.Parameter_override_content_type).getStringValue();
			}
			returnValue = makeResults(httpClient,response,request.getURI(),contentType);
		} catch (XProcHttpException xpe) {
			throw xpe;
		} catch (SocketTimeoutException | ConnectTimeoutException cte) {
			return new XProcResponse(HttpStatus.SC_REQUEST_TIMEOUT, request.getURI(), Map.EmptyMap, null,false);
		} catch (HttpHostConnectException hostError) {
			// Only a ConnectException whose message contains "(Connection timed out)" is reported
			// as a connection timeout. Any other host connection failure becomes UnexpectedError.
			Throwable aCauseHostError = hostError.getCause();
			if ( aCauseHostError instanceof ConnectException && aCauseHostError.getMessage() != null
					&& aCauseHostError.getMessage().contains("(Connection timed out)")) {
				throw new XProcHttpException(XProcHttpException.HTTP_Errors.Connection_Timeout,"Timeout: "+hostError.getMessage());
			} else throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,hostError.getClass().getName()+": "+hostError.getMessage());
		} catch (ClientProtocolException cpe) {
			
			// The cause's class and message are reported when a cause exists, because it names the
			// underlying protocol problem.
			Throwable aCauseProtocolError = cpe.getCause();
			if ( aCauseProtocolError!=null ) {
				throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,aCauseProtocolError.getClass().getName()+": "+aCauseProtocolError.getMessage());	
			} else {
				throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,cpe.getClass().getName()+": "+cpe.getMessage());	
			}
		} catch (IllegalArgumentException iae) {
			// Propagates unwrapped, so callers see IllegalArgumentException itself. Every other
			// exception, including the IllegalStateException from makeRequest, ends in the
			// wrapping clause below.
			throw iae;
		} catch (Exception e) {
			throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,e.getClass().getName()+": "+e.getMessage());
		}
		return returnValue;
	}
	
	/**
	 * "1.1" gives 1.1, and "2" gives 2.0. Any number of dot-separated parts other than two leaves
	 * the minor version at 0, so "1.1.1" gives 1.0. A non-numeric part ends in XProcHttpException.
	 */
	private HttpVersion makeHttpVersion(Map params) throws XProcHttpException {
		HttpVersion result =null;
		if (params.contains(HttpRequestStep.Parameter_http_version)) {
			String hv = params.get(HttpRequestStep.Parameter_http_version).getStringValue();
			String parts[]=hv.trim().split("\\.");
			try {					
				int majorVersion=Integer.parseInt(parts[0]);
				int minorVersion=0;
				if (parts.length==2) minorVersion=Integer.parseInt(parts[1]);
				result  = new HttpVersion(majorVersion,minorVersion);
			} catch (NumberFormatException nfe) {
				throw new XProcHttpException(XProcHttpException.HTTP_Errors.UnexpectedError,"Unknown/unsupported version: '"+hv+"'");
			}
		} 
		return result;
	}

	/**
	 * Accepts only http and https, compared without regard to case. A scheme-less URI is rejected
	 * with an empty scheme name in the message.
	 */
	private void checkSchemeSupported(XS_AnyURI anyUri) throws XProcHttpException {
		String aScheme = anyUri.getAsURI().getScheme();
		if (aScheme==null) {
			throw new XProcHttpException(XProcHttpException.HTTP_Errors.Scheme_Not_Supported,"Scheme '' is not supported in p:http-request.");
		} else {
			String upperScheme=aScheme.toUpperCase();
			if (("HTTPS".equals(upperScheme)==false) && ("HTTP".equals(upperScheme)==false)) {
				throw new XProcHttpException(XProcHttpException.HTTP_Errors.Scheme_Not_Supported,"Scheme '"+aScheme+"' is not supported in p:http-request.");
			}
		}
	}
	
	/**
	 * Cookies are ignored only when the suppress-cookies value is the XS_Boolean.TRUE instance. A
	 * follow-redirect of 0 disables redirects, -1 enables them without a maximum, and any other
	 * value sets the maximum. The timeout is in seconds and becomes the connect timeout in
	 * milliseconds; for example, 5 gives 5000. A value that cannot be converted is ignored, and
	 * the default is kept.
	 */
	private RequestConfig makeRequestConfig(Map params) {
		RequestConfig.Builder b= RequestConfig.custom();
		if (params.contains(HttpRequestStep.Parameter_suppress_cookies)) {
			if ((XS_Boolean) params.get(HttpRequestStep.Parameter_suppress_cookies)==XS_Boolean.TRUE) {
				b.setCookieSpec(CookieSpecs.IGNORE_COOKIES);
			}
		}
		if (params.contains(HttpRequestStep.Parameter_follow_redirect)) {
			int re = ((XS_Integer) params.get(HttpRequestStep.Parameter_follow_redirect)).getValue().intValue();
			if (re==0) b=b.setRedirectsEnabled(false);
			else {
				b=b.setRedirectsEnabled(true);
				if (re!=-1) {
					b=b.setMaxRedirects(re);
				}
			}
		}
		if (params.contains(HttpRequestStep.Parameter_timeout)) {
			try {
				int timeoutMsec = XS_Integer.newInstance((XdmValue) params.get(HttpRequestStep.Parameter_timeout).first()).getValue().multiply(BigInteger.valueOf(1000)).intValue();
				b = b.setConnectTimeout(timeoutMsec);
			} catch (XPathException xe) {}
		}
		return b.build();
	}
	
	/**
	 * The comparison is exact and in uppercase, so "get" is rejected. Because doHttpRequest calls
	 * this first, makeRequest only ever sees these five methods.
	 */
	private void checkHTTPMethodSupported(String method) throws XProcHttpException  {
		if ("GET".equals(method) || "POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method) || "HEAD".equals(method)) {
		} else {
			throw new XProcHttpException(XProcHttpException.HTTP_Errors.Method_Not_Supported,"HTTP method '"+method+"' is unknown or not supported.");
		}
	}

	/**
	 * The fragment is removed, since it is not sent to the server. GET, DELETE and HEAD use
	 * HttpEntityRequest when there are entities, so they can carry a body. POST and PUT can always
	 * carry one.
	 */
	private HttpRequestBase makeRequest(XProcRequest request) {
		HttpRequestBase result= null;
		String actualMethod = request.getMethod();
		URI aURI = request.getURI().getAsURI();
		if (aURI.getFragment()!=null) {
			try {
				aURI = new URI(aURI.getScheme(),aURI.getAuthority(),aURI.getPath(),aURI.getQuery(),null);
			} catch (URISyntaxException e) {
				// Should not happen...
				aURI = request.getURI().getAsURI();
			}
		}
		if ("GET".equals(actualMethod)) {
			if (request.hasEntities()) {
				result =new HttpEntityRequest(aURI,"GET");
			} else {
				result = new HttpGet(aURI);
			}
		} else {
			if ("POST".equals(actualMethod)) {
				result = new HttpPost(aURI);
			} else {
				if ("PUT".equals(actualMethod)) {
					result = new HttpPut(aURI);
				} else {
					if ("DELETE".equals(actualMethod)) {
						if (request.hasEntities()) {
							result = new HttpEntityRequest(aURI,"DELETE");
					} else {
							result = new HttpDelete(aURI);
						}
					} else {
						if ("HEAD".equals(actualMethod)) {
							if (request.hasEntities()) {
								result = new HttpEntityRequest(aURI,"HEAD");
						} else {
								result = new HttpHead(aURI);
							}
						}
					}
				}
			}
		}
		String aBoundary="";
		String anOverrule ="";
		// Write the headers
		for (String key:request.getHeaders().keySet()) {
			String vals = request.getHeaders().get(key);
			// The header name is compared without regard to case, but the "multipart/" prefix of
			// the value must be lowercase.
			if ("content-type".equals(key.toLowerCase()) && vals.startsWith("multipart/") ) {
				// Adding the boundary to the content-type;
				if (vals.contains("boundary=")==false) {
					// No boundary is given, so a random UUID is appended and remembered. The
					// header that is sent and the body built below then agree.
					anOverrule=vals;
					aBoundary = UUID.randomUUID().toString(); 							
					vals=vals+"; boundary="+aBoundary;
				} else {
					// Example: "multipart/mixed; boundary=abc" gives anOverrule "multipart/mixed"
					// (the trailing ';' and spaces are trimmed) and aBoundary "abc".
					String tmp[]=vals.split("boundary=");
					anOverrule=tmp[0];
					while (anOverrule.length()>0 && (anOverrule.endsWith(";") || anOverrule.endsWith(" ") )) anOverrule=anOverrule.substring(0, anOverrule.length()-1);
					aBoundary = tmp[1];
					
				}
			}
			result.addHeader(key,vals);
		}
		
		 if (result instanceof HttpEntityEnclosingRequestBase) {
			 HttpEntityEnclosingRequestBase anEntityRequest = (HttpEntityEnclosingRequestBase) result;
			 List<XProcEntity> theEntities = request.getEntitites();
			 /*
			  * A single entity is used as the body of the request, unless a multipart is requested.
			  * Otherwise a multipart body is produced.
			  */
			 if (theEntities.size()==1 && request.createMultipart()==false) {
				 // The entity has no content type of its own, so the Content-Type actually sent is
				 // whatever the request headers above supplied.
				 anEntityRequest.setEntity(new ByteArrayEntity(theEntities.get(0).getOctets()));
			 } else if (theEntities.size()>0) {
				 // Takes its type and boundary from the multipart content-type header. Without
				 // such a header, the builder's own defaults are used.
				 MultipartEntityBuilder mub = MultipartEntityBuilder.create();
				 if (anOverrule.length()>0) mub.setContentType(ContentType.create(anOverrule));
				 if (aBoundary.length()>0) mub.setBoundary(aBoundary);
				 // STRICT mode writes the part headers exactly as added, with no browser-style
				 // form encoding.
				 mub.setMode(HttpMultipartMode.STRICT);
				 for (int pos=0;pos<theEntities.size();pos++) {
					 //Use a part builder per part
					 FormBodyPartBuilder fbb=FormBodyPartBuilder.create();
						XProcEntity anEntity = theEntities.get(pos);
						ContentType ct = null;
						if (anEntity.hasCharset()) ct= ContentType.create(anEntity.getContentType(),Charset.forName(anEntity.getCharset()));
						else ct= ContentType.create(anEntity.getContentType());
						ByteArrayBody aBody = new ByteArrayBody(anEntity.getOctets(),ct,null);
						fbb.setBody(aBody);
						// Parts are named "_0", "_1" and so on, because the part builder requires
						// a name.
						fbb.setName("_"+pos);
						Map properties = anEntity.getProperties();
						
						try {
							XdmItemIterator xii = properties.keys().iterator();
							boolean hasDisposition=false;
							while (xii.hasNext()) {
								XS_QName key = (XS_QName) xii.next();
								// Only properties in NS_HTTP_MULTIPART become part headers, using
								// their local name. For example, a Content-ID property in that
								// namespace becomes a Content-ID header.
								if (XProcFilesystem.NS_HTTP_MULTIPART.equals(key.getValue().getNamespaceURI())) {
									String lName = key.getValue().getLocalPart();
									if (lName.equalsIgnoreCase("Content-Disposition")) hasDisposition=true;
									fbb.addField(lName,properties.get(key).getStringValue());
								}
							}
							// A part with no Content-Disposition property gets "attachment".
							if (hasDisposition==false) fbb.addField("Content-Disposition","attachment");
						} catch (XPathException e) {
							// Turned into an unchecked exception because this method declares no
							// checked exceptions. doHttpRequest wraps it as UnexpectedError.
							throw new IllegalStateException(e.getMessage());
						}	
						mub.addPart(fbb.build());
				}
				 anEntityRequest.setEntity(mub.build());	
			 }
		}
		return result;
	}
		

	/**
	 * The content type comes from the override, then from the response header, then is left as "".
	 * The headers become a map with lowercased names. The response and client stay open and are
	 * closed through the ResourceHolder given to XProcResponse, because the documents read their
	 * bodies lazily.
	 */
	private XProcResponse makeResults(CloseableHttpClient httpClient,CloseableHttpResponse response,XS_AnyURI theRealURI,String ect) {
		String newCT=ect;
	
		Map result = Map.EmptyMap;
		Header[] allHeaders=response.getAllHeaders();
		if (newCT==null) {
			if (response.containsHeader("content-type")) {
				newCT = response.getFirstHeader("content-type").getValue();
			}
		} 
		
		if (newCT==null) newCT="";
		final String ect2 = newCT;
		boolean multipart = newCT.startsWith("multipart/");
		for (int pos=0;pos<allHeaders.length;pos++) {
			result  = new Map(result,new XS_String(allHeaders[pos].getName().toLowerCase()),new XS_String(allHeaders[pos].getValue()));
		}
		XProcResponse aResult = new XProcResponse(response.getStatusLine().getStatusCode(),theRealURI,result,new ResourceHolder() {			
			@Override
			public void close() throws IOException {
				response.close();
				httpClient.close();
			}
		},multipart);
		final HttpEntity e = response.getEntity();
		
		
		// The current time is used when Last-Modified is missing or cannot be parsed.
		XS_DateTime lastModified =  XS_DateTime.getCurrentDateTime();
		Header lMod= response.getFirstHeader("Last-Modified");
		if (lMod!=null) {
			try {
				Date lModDate;
				// SimpleDateFormat is not thread-safe, so the single shared instance is locked
				// while it parses.
				synchronized (XProcFilesystem.DateFormat) {
					lModDate = XProcFilesystem.DateFormat.parse(lMod.getValue());
				}
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(lModDate);
				lastModified=XS_DateTime.create(gc);
			} catch (ParseException pe) {
				// Do nothing
			}
		}
		
		final XS_DateTime theLastModified=lastModified;
		if (e!=null) {
			// With an entity but no Content-Type on it, the response carries only its status and
			// headers, even when an override type was given.
			if (e.getContentType() == null) {
				 return aResult;
			}
			if (multipart==false) {
				aResult.addDocument(new ResourceDescriptor() {
					
					@Override
					public XS_AnyURI getURI() {
						return theRealURI;
					}
					
					@Override
					public XS_AnyURI getResolvedURI() {
						return theRealURI;
					}
					
					@Override
					public String getContentType() throws IOException {
						return XProcFilesystem.getContentType(ect2);
					}
					
					@Override
					public boolean isAvailable() {
						return true;
					}
					
					@Override
					public String getCharset() throws IOException {
						return XProcFilesystem.getCharEncoding(ect2,true);
					}
					
					@Override
					public InputStream getInputStream() throws IOException {
						return e.getContent();
					}

					@Override
					public XS_DateTime getLastModified() throws IOException {
						return theLastModified;
					}
					
					@Override
					public void close()  {
						try {
							e.getContent().close();
						} catch (IOException e2) {
							// Do nothing
						}
					}
				});
			} else {
				//Multipart you are...
				try {
					// The DataSource wraps the entity stream, so MimeMultipart reads the body from
					// there.
					MimeMultipart multiPart = new MimeMultipart(new DataSource() {
						@Override
						public InputStream getInputStream() throws IOException {
					        return e.getContent();
						}

						@Override
						public OutputStream getOutputStream() throws IOException {
							throw new IOException("Not implemented");
						}

						@Override
						public String getContentType() {
							return XProcFilesystem.getContentType(ect2);
						}

						@Override
						public String getName() {
							return  "unknown";
						}
					});
					
					for (int pos=0;pos<multiPart.getCount();pos++) {
						BodyPart bp =multiPart.getBodyPart(pos);
						Enumeration<javax.mail.Header> headers= bp.getAllHeaders();
						Map properties = Map.EmptyMap;
						while (headers.hasMoreElements()) {
							javax.mail.Header cur = headers.nextElement();
							// Content-Type is left out because each part's descriptor reports it.
							// All other part headers become properties with lowercased names.
							if ("CONTENT-TYPE".equals(cur.getName().toUpperCase())==false) {
								properties=new Map(properties,new XS_String(cur.getName().toLowerCase()),new XS_String(cur.getValue()));
							}
						}
						aResult.addDocument(makeResourceDescriptor(bp, theRealURI, lastModified));
						// One document and one property map are added per part, in the same order,
						// so index k in each belongs to part k.
						aResult.addProperties(properties);
					}	
				} catch (MessagingException  e2) {
					// Let's surpress it
				}
			}
		}		
		return aResult;
	}

	/**
	 * Content type and charset come from the part's own Content-Type header, with UTF-8 as the
	 * default charset. close does nothing because the part data belongs to the parsed multipart,
	 * whose stream the response's holder closes.
	 */
	private ResourceDescriptor makeResourceDescriptor(BodyPart bp, XS_AnyURI theRealURI, XS_DateTime lastModified) {
		return new ResourceDescriptor() {
			
			@Override
			public XS_AnyURI getURI() {
				return theRealURI;
			}
			
			@Override
			public XS_AnyURI getResolvedURI() {
				return theRealURI;
			}
			
			@Override
			public boolean isAvailable() {
				return true;
			}
			
			@Override
			public String getContentType() throws IOException {
				try {
					return XProcFilesystem.getContentType(bp.getContentType());
				} catch (Exception e) {
					throw new IOException(e.getMessage());
				}
			}
			
			@Override
			public String getCharset() throws IOException {
				try {
					return XProcFilesystem.getCharEncoding(bp.getContentType(), true);
				} catch (MessagingException e) {
					throw new IOException(e.getMessage());
				}
			}
			
			@Override
			public InputStream getInputStream()throws IOException {
				try {
					return bp.getInputStream();
				} catch (Exception e2) {
					throw new IOException(e2.getMessage());
				}
			}

			@Override
			public XS_DateTime getLastModified() throws IOException {
				return lastModified;
			}
			
			@Override
			public void close()  {
			}
		};
	}
	
	/**
	 * The RFC 1123 pattern used by HTTP dates, with a US locale so that English day and month
	 * names parse whatever the default locale is.
	 */
	private final static SimpleDateFormat DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	
	
	/**
	 * "basic" and "digest" in any case map to the scheme names AuthScope expects. Null or any
	 * other value allows any scheme.
	 */
	private final String makeAuthMethod(String aValue) {
		if (aValue==null) return AuthScope.ANY_SCHEME;
		aValue=aValue.trim().toUpperCase();
		if ("BASIC".equals(aValue)) return "Basic";
		if ("DIGEST".equals(aValue)) return "Digest";
		return AuthScope.ANY_SCHEME;
	}
		
	/**
	 * The message names the scheme, which reads "null" for a scheme-less URI, and the full URI.
	 */
	public static final class UnknownSchemeException extends IOException {
		private static final long serialVersionUID = 1L;
		public UnknownSchemeException(URI theURI) {
			super("Scheme '"+theURI.getScheme()+"' not supported. Found in: '"+theURI.toString()+"'");
		}
	}
	
	/**
	 * The message states the URI and an HTTP 401 status.
	 */
	public static final class ProtectedResourceException extends IOException {
		private static final long serialVersionUID = 1L;
		public ProtectedResourceException(URI theURI) {
			super(theURI.toString()+" is protected: HTTP 401");
		}
	}
	
	/**
	 * Static synchronized, so executions through this method run one at a time across all
	 * instances. Only HTTPResourceDescriptor.getInputStream uses it.
	 */
	private static synchronized HttpResponse doHTTP(CloseableHttpClient client,HttpUriRequest request) throws ClientProtocolException, IOException {
		return client.execute(request);
	}

	/**
	 * A resource seen as the URI that was asked for and the URI it is read from, with a content
	 * type, a charset, an availability check, a stream and a last-modified time. close releases
	 * the stream, and for HTTP also the client.
	 */
	public interface ResourceDescriptor {
		public XS_AnyURI getURI();
		public XS_AnyURI getResolvedURI();
		public String getContentType() throws IOException;
		public String getCharset() throws IOException;
		public boolean isAvailable();
		public InputStream getInputStream()throws IOException;
		public XS_DateTime getLastModified() throws IOException;
		public void close();
	}
	
	/**
	 * Does no I/O when constructed. It keeps the most recently opened stream so that close can
	 * release it.
	 */
	private class FileResourceDescriptor implements ResourceDescriptor {
		private final URI theOriginalURI;
		private final URI theResolvedURI;
		private InputStream is=null;
		FileResourceDescriptor(URI theURI,URI theResolved) {
			this.theOriginalURI=theURI;
			this.theResolvedURI=theResolved;
		}
		@Override
		public XS_AnyURI getURI() {
			return new XS_AnyURI(theOriginalURI);
		}
		@Override
		public XS_AnyURI getResolvedURI() {
			return new XS_AnyURI(theResolvedURI);
		}
		@Override
		public String getContentType()throws IOException {
			// Guessed from the extension of the resolved path, not the original one, so a catalog
			// mapping to another extension changes the type.
			return XProcFilesystem.guessContentType(theResolvedURI);
		}
		@Override
		public String getCharset() throws IOException {
			// Reported as UTF-8 for every file, whatever its contents.
			return "UTF-8";
		}

		/**
		 * A depth of 0 lists only the folder itself unless unlimited is set, and each subfolder is
		 * called with depth-1. With depth 1, the children are listed, and subfolders appear with
		 * no contents. A negative depth never reaches 0, so the listing goes all the way down.
		 * When listFiles returns null, the folder entry comes back with no children.
		 */
		public FSEntry getDirectoryList(boolean attributes,int depth,boolean unlimited)  throws IOException {
			try {
			FSEntry result = null;
				File foundFolder = new File(theResolvedURI);
				if (foundFolder.isDirectory()==false) throw new IOException("No directory");
				result = new FSEntry(foundFolder, null,attributes);
				if (foundFolder.isDirectory()) {
					if (depth!=0 || unlimited) {
						File[] subDir = foundFolder.listFiles();
						if (subDir!=null) {
							for (File f:subDir) {
								if (f.isDirectory()) {
									// Descend into the subdirectory with one level less
									FSEntry currentResult = new FileResourceDescriptor(f.toURI(),f.toURI()).getDirectoryList(attributes, depth-1,unlimited);
									if (currentResult!=null) {
										result.addFSEntry(currentResult);
									}
								} else {
									result.addFSEntry(new FSEntry(f,XProcFilesystem.guessContentType(f),attributes));
								}
							}
						}
					}
				}
			return result;
			} catch (IllegalArgumentException e) {
				throw new IOException(e.getMessage());
			} 
			
		}

		
		@Override
		public boolean isAvailable() {
			// URI.getPath returns the decoded path and drops any authority. For example,
			// file:/tmp/a%20b.xml checks /tmp/a b.xml.
			return new File(theResolvedURI.getPath()).exists();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			try {
				// Each call opens a new stream and replaces is, so close releases only the latest
				// one. A missing file throws NoSuchFileException.
				is=Files.newInputStream(new File(theResolvedURI.getPath()).toPath());
				return is;
			} catch (IllegalArgumentException iae) {
				throw new IOException("Defect in URI '"+theResolvedURI.toString()+"': "+iae.getMessage()+".");
			}
		}
		
		@Override
		public XS_DateTime getLastModified() throws IOException {
			try {
				File thePath = new File(theResolvedURI.getPath());
				long mod = thePath.lastModified();
				// File.lastModified returns 0 for a missing file or an error, and the current time
				// stands in for it.
				if (mod==0) mod=System.currentTimeMillis();
				return XS_DateTime.create(mod);
			} catch (IllegalArgumentException iae) {
				return XS_DateTime.create(System.currentTimeMillis());
			}
		}
		
		@Override
		public void close() {
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private class HTTPResourceDescriptor implements ResourceDescriptor {
		private HttpResponse theResponse=null;
		private final HttpUriRequest theRequest;
		private final URI theOriginalURI;
		private final URI theResolvedURI;
		private InputStream is=null;
		private final CloseableHttpClient httpClient;
		HTTPResourceDescriptor(URI theURI, URI theResolved ) {
			this.theOriginalURI=theURI;
			this.theResolvedURI=theResolved;
			this.theRequest=new HttpGet(this.theResolvedURI);
			theRequest.addHeader("accept","*/*");
			httpClient = makeClient();
		}
		
		@Override
		public boolean isAvailable() {
			try {
				if (theResponse==null) theResponse=httpClient.execute(theRequest);
				// Any status below 400 counts as available. When an I/O or argument error occurs,
				// the response stays null, so the next call sends the request again.
				return theResponse.getStatusLine().getStatusCode()<400;
			} catch (IOException ioe) {
			} catch (IllegalArgumentException iae) {
			}
			return false;
		}
		@Override
		public XS_AnyURI getURI() {
			return new XS_AnyURI(theOriginalURI);
		}
		@Override
		public XS_AnyURI getResolvedURI() {
			return new XS_AnyURI(theOriginalURI);
		}
		@Override
		public String getContentType() throws IOException {
			if (theResponse==null) theResponse=httpClient.execute(theRequest);
			// The default is application/octet-stream. A charset is removed only when it is
			// written as "; charset=".
			String contentType="application/octet-stream";
			if  (theResponse.containsHeader("content-type"))  contentType = theResponse.getFirstHeader("content-type").getValue();
			if (contentType.contains("; charset=")) return contentType.split("; charset=")[0];
			return contentType;
		}
		@Override
		public XS_DateTime getLastModified() throws IOException {
			try {
				if (theResponse==null) theResponse=httpClient.execute(theRequest);
				Header mode = theResponse.getFirstHeader("last-modified");
				if (mode==null) return XS_DateTime.create(System.currentTimeMillis());
				try {
					// When the header text cannot be turned into an XS_DateTime, the current time
					// is used instead.
					return XS_DateTime.newInstance(new XS_String(mode.getValue()));
				} catch (XPathException e) {
					return XS_DateTime.create(System.currentTimeMillis());
				}
			} catch (IllegalArgumentException iae) {
				 return XS_DateTime.create(System.currentTimeMillis());
			}
		}
		@Override
		public String getCharset() throws IOException {
			if (theResponse==null) theResponse=httpClient.execute(theRequest);
			Header contentTypeHeader=theResponse.getFirstHeader("content-type");
			if (contentTypeHeader==null) return "UTF-8";
			String contentType=contentTypeHeader.getValue();
			// Returns the text after "; charset="; for example, "text/html; charset=utf-8" gives
			// utf-8. Without that substring, the result is UTF-8.
			if (contentType.contains("; charset=")) return contentType.split("; charset=")[1];
			return "UTF-8";
		}
		@Override
		public InputStream getInputStream()throws IOException {
			try {
				// Goes through doHTTP, under the class lock, when no response is cached yet. The
				// stream belongs to the cached response and is released by close.
				if (theResponse==null) theResponse= doHTTP(httpClient,theRequest);
				is = theResponse.getEntity().getContent();
				return is;
			} catch (IllegalArgumentException iae) {
				
				throw new IOException("Defect in URI '"+theResolvedURI.toString()+"': "+iae.getMessage()+".");
			}
		}

		@Override
		public void close() {
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			try {
				httpClient.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * A BasicCookieStore that adds nothing of its own, used as the instance-wide store.
	 */
	private static class MyCookieStore extends BasicCookieStore {
		
		private static final long serialVersionUID = 2010129288274885012L;

	
	}
	
	/**
	 * Lets GET, DELETE and HEAD carry a body. HttpClient writes the request line with the name
	 * returned by getMethod, uppercased when constructed.
	 */
	class HttpEntityRequest extends HttpEntityEnclosingRequestBase {
		public final String theMethod;
      	@Override
		public String getMethod() {
			return theMethod;
		}
		public HttpEntityRequest(URI theURI,String method) {
			setURI(theURI);
			this.theMethod=method.toUpperCase();
		}
	}

	/**
	 * Namespace whose entity properties become part headers in makeRequest.
	 */
	private final static String NS_HTTP_MULTIPART = "http://www.w3.org/ns/xproc-http";
	
	/**
	 * The last segment is lowercased. The table is consulted only when the name had a dot;
	 * otherwise, and when the table has no entry, the JDK map is asked with "." plus that segment,
	 * and application/octet-stream is the last resort. Example: "Report.XML" gives "xml", which
	 * maps to application/xml. "README" skips the table and asks the JDK map for ".readme".
	 */
	private final static String guessContentType(String[] splittedFilename) {
		String ct = null;
		String lastPart = splittedFilename[splittedFilename.length-1].toLowerCase();
		//Assumed that every file has a suffix is wrong, so the validity of the ext is checked
		if (splittedFilename.length!=1) {
			ct = TheContentTypeMap.get(lastPart);
		} 
		if (ct!=null) return ct;
		ct =MIMETYPES.getContentTypeFor("."+lastPart);
		
		if (ct==null)  ct = "application/octet-stream";
		return ct;
	}
	
	/**
	 * Only the file name is used, so dots in parent folder names do not matter.
	 */
	private final static String guessContentType(File f) {
		 return guessContentType(f.getName().split("\\."));
	}

	private final static String guessContentType(URI theURI) {
		// Opaque URIs have a null path and get application/octet-stream.
		String ext=theURI.getPath();
		if (ext!=null) {
			return guessContentType(ext.split("\\."));
		} else return "application/octet-stream";
	}
	
	/**
	 * Public entry point for a plain name or path string, split on every dot.
	 */
	public final static String guessContentType(String fileName) {
		return guessContentType(fileName.split("\\."));
	}
}
