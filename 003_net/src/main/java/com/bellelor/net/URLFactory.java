package com.bellelor.net;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;

/**
 * Provides a means of, among other things, creating {@link URL} objects that will not cause a {@link MalformedURLException}.
 */
public abstract class URLFactory implements Serializable {
	
	/**
	 * For subclasses only.
	 */
	protected URLFactory() {
	}
	
	/**
	 * The instance for this JVM.
	 */
	private static URLFactory currentInstance = new DefaultURLFactory();
	
	/**
	 * See {@link URLFactory}.
	 * @return The current instance to use for this JVM.
	 */
	public static URLFactory getInstance() {
		return currentInstance;
	}
	
	/**
	 * @param uri The string from which the schema can be extracted. Optional.
	 * @return The schema of <tt>uri</tt> or <tt>null</tt> to indicate none.
	 */
	public static String getSchema(String uri) {
		String returns=null;
		if (uri!=null) {
			char[] scheme=uri.toCharArray();
			int ci;
			for (ci=0; ci<scheme.length && isSchemaChar(scheme[ci]); ci++);
			if (ci>0 && ci<scheme.length && ':'==scheme[ci]) {
				returns=new String(scheme, 0, ci);
			}
		}
		return returns;
	}
	
	/**
	 * @param protocol The proposed protocol.
	 * @return <tt>true</tt> if this is a valid Java protocol, that is composed of only #isSchemaChar(char) characters.
	 */
	public static boolean isProtocolValid(String protocol) {
		// Null and empty protocols are invalid. Otherwise every character must pass isSchemaChar.
		if (protocol!=null && protocol.length()>=1) {
			boolean returns=true;
			char[] scheme=protocol.toCharArray();
			for (int schemeIndex=0; returns && schemeIndex<scheme.length; schemeIndex++) {
				char sc=scheme[schemeIndex];
				returns=isSchemaChar(sc);
			}
			return returns;
		} else {
			return false;
		}
	}
	
	/**
	 * @param ch Any character, such as from a schema string.
	 * @return <tt>true</tt> if <tt>ch</tt> is <tt>.</tt> (dot), <tt>+</tt> (plus), <tt>-</tt> (dash) or a #isLetterOrDigit(char).
	 */
	public static boolean isSchemaChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch=='.' || ch=='+' || ch=='-';
	}
	
	/** 
	 * Host validation.
	 * @param host The candidate.
	 * @return <tt>true</tt> if <tt>host</tt> is not <tt>null</tt>, has a positive {@link String#length()} and passes {@link #isHostValid(char[])}.
	 */
	public static boolean isHostValid(String host) {
		if (host!=null && host.length()>0) {
			return isHostValid(host.toCharArray());
		} else {
			return false;
		}
	}
	
	public static boolean isHostIdentifierStart(char c) {
		return Character.isLetterOrDigit(c);
	}
	
	public static boolean isHostIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c=='-' || c=='.';
	}
	
	/**
	 * The first character must be a letter or digit, and the rest letters, digits, '-' or '.'. So
	 * "-a", "a:80" and bracketed IPv6 hosts fail, but "a..b" passes.
	 */
	public static boolean isHostValid(char[] host) {
		if (host!=null && host.length>0) {
			boolean returns=isHostIdentifierStart(host[0]);
			for (int hostIndex=1; returns && hostIndex<host.length; hostIndex++) {
				char hc=host[hostIndex];
				returns=isHostIdentifierPart(hc);
			}
			return returns;
		} else {
			return false;
		}
	}
	
	/**
	 * Assigns a new instance that will be returned by #getInstance().
	 * @param factory The new instance.
	 */
	public static void setInstance(URLFactory factory) {
		// No check is made, so a null factory makes getInstance return null.
		currentInstance=factory;
	}
	
	/**
	 * The default URLFactory implementation.
	 */
	public static class DefaultURLFactory extends URLFactory {

		/**
		 * This constructor runs during URLFactory's static initialization, before
		 * registeredSchemas (declared later) is assigned. It must not use registeredSchemas or
		 * getUnsupportedStreamHandler.
		 */
		public DefaultURLFactory() {
			try {
				DefaultURLStreamHandlerFactory.registerHandler(UNKNOWN_PROTOCOL, UnknownURLStreamHandler.getInstance());
				unknownProtocolURL=new URL(UNKNOWN_PROTOCOL, UNKNOWN_HOST, -1, UNKNOWN_FILE, UnknownURLStreamHandler.getInstance());
			} catch (Exception ex) {
				LOG.error("unknown protocol URL could not be created", ex);
				// Each fallback is tried only if the previous one failed, so unknownProtocolURL
				// ends up as the first of these that can be built.
				try {
					unknownProtocolURL=new File(UNKNOWN_PROTOCOL).toURL();
				} catch (MalformedURLException mue) {
					try {
						unknownProtocolURL=new URL("http://127.0.0.1/unknown/");
					} catch (MalformedURLException mue2) {
						Class c=this.getClass();
						String resourceName=new StringBuffer().append(c.getName()).append(".class").toString();
						Package p=c.getPackage();
						if (p!=null) {
							String pName=p.getName();
							if (pName!=null) {
								// Class.getResource resolves a relative name against the class's
								// package. The package prefix is stripped, so
								// "com.bellelor.net.URLFactory$DefaultURLFactory.class" becomes
								// "URLFactory$DefaultURLFactory.class".
								resourceName=resourceName.substring(pName.length()+1, resourceName.length());
							}
						}
						unknownProtocolURL=c.getResource(resourceName);
					}
				}
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuffer().append("unknownProtocolURL=").append(unknownProtocolURL).toString());
			}
			// A WeakHashMap drops an entry once its key string is no longer strongly reachable, so
			// find can miss a URL cached earlier.
			map=new WeakHashMap();
			numCreated=0;
			numFound=0;
			timeCreate=0;
			timeFound=0;
		}
		
		/**
		 * The URL for an unknown schema.
		 */
		private URL unknownProtocolURL=null;
		/**
		 * Caches each URL by the string it was created from, for {@link #find(String)}.
		 */
		private Map map;
		/**
		 * The number of URLs created by {@link #normalize(URL, URLStreamHandler)}. 
		 */
		private long numCreated;
		/**
		 * The number of {@link #find(String)} lookups.
		 */
		private long numFound;
		/**
		 * The amount of time spent creating and caching URIs. 
		 */
		private long timeCreate;
		/**
		 * The amount of time spent looking up URIs in the map.
		 */
		private long timeFound;
		
		/**
		 * Saves <tt>url</tt> for a {@link #find(String)} call later.
		 * @param spec The string used to create <tt>url</tt>
		 * @param url The {@link URL} to save.
		 */
		protected URL cache(String spec, URL url) {
			// A null url removes the entry for spec and returns the URL that was mapped to it, or
			// null.
			if (url==null) {
				return (URL)map.remove(spec);
			} else {
				map.put(spec, url);
				return url;
			}
		}
		
		/**
		 * A {@link #cache(String, URL)} short hand.
		 * @param url The {@link URL} to save with all needed context.
		 */
		protected URL cache(URL url) {
			if (url!=null) {
				// The key is the external form, so a later find hits only with that exact text.
				return cache(url.toExternalForm(), url);
			} else {
				return cache(null, null);
			}
		}
		
		public static final String UNKNOWN_PROTOCOL="unknown";
		private static final String UNKNOWN_HOST="";
		private static final String UNKNOWN_FILE="";
		
		private static final Log LOG=LogFactory.getJCLog(DefaultURLFactory.class);
		
		public URL normalize(URL url) {
			return normalize(url, null);
		}
		
		protected URL normalize(URL url, URLStreamHandler handler) {
			// A URL is rebuilt only if protocol, host, port or file changed under normalization.
			// Otherwise the same instance is returned.
			String proto=normalizeProtocol(url.getProtocol());
			String host=normalizeHost(url.getHost());
			String file=normalizeFile(url.getFile(), proto);
			String ref=url.getRef();
			int port=normalizePort(url.getPort(), proto);
			if (!isSame(proto, url.getProtocol()) || !isSame(host, url.getHost()) || port!=url.getPort() || !isSame(file, url.getFile())) {
				// getFile excludes the ref, and the four-argument URL constructor splits a '#' out
				// of the file, so the ref is appended again to survive the rebuild.
				if (ref!=null && ref.length()>0) {
					if (file==null) {
						file=ref;
					} else {
						file=new StringBuffer().append(file).append("#").append(ref).toString();
					}
				}
				try {
					if (handler==null) {
						url=new URL(proto, host, port, file);
					} else {
						url=new URL(proto, host, port, file, handler);
					}
					// An equal URL already in the cache is reused, so normalized URLs share
					// instances.
					URL found=find(url.toExternalForm());
					if (found!=null) {
						url=found;
					}
				} catch (MalformedURLException mue) {
					// If the rebuild fails, the original url is returned unchanged.
					LOG.warn(new StringBuffer().append("normalize ").append(url).append(" with ").append(handler).toString(), mue);
				}
				numCreated++;
			}
			return url;
		}
		
		protected void warn(Exception ex) {
			LOG.warn("warning", ex);
		}
		
		protected boolean isSame(Object o1, Object o2) {
			if (o1!=null) {
			return o1.equals(o2);
			} else {
				return (o2==null);
			}
		}

		protected URL find(String spec) {
			return (URL)map.get(spec);
		}
		
		protected String getProtocol(String spec) {
			if (spec==null) {
				return null;
			} else {
				// Returns the lowercased text before the first ':', with no character check, so
				// "C:\\x" gives "c". A leading ':' or no colon gives null.
				int endOfSpec=spec.indexOf(':');
				if (endOfSpec>0) {
					return normalizeProtocol(spec.substring(0, endOfSpec));
				} else {
					return null;
				}
			}
		}
		
		public boolean isUnsupported(URL url) {
			boolean returns=false;
			if (url!=null) {
				String proto=url.getProtocol();
				URLStreamHandler handler=DefaultURLStreamHandlerFactory.getInstance().createURLStreamHandler(proto);
				// Null counts as unsupported. A protocol is also unsupported if the registered
				// handler is one of the two placeholder handlers, compared by identity.
				returns=(UnknownURLStreamHandler.getInstance()==handler || UnsupportedURLStreamHandler.getInstance()==handler);
			} else {
				returns=true;
			}
			return returns;
		}
		
		public URL getSupportedURL(String spec) throws MalformedURLException {
			// A cached placeholder URL is rejected here, while getURL(String) returns it.
			URL returns=find(spec);
			if (returns==null) {
				return getSupportedURL(null, spec);
			} else if (isUnsupported(returns)) {
				throw new MalformedURLException(new StringBuffer().append("Unsupported protocol ").append(returns.getProtocol()).toString());
			} else {
				return returns;
			}
		}
		
		public URL getURL(String spec) throws MalformedURLException {
			URL returns=find(spec);
			if (returns==null) {
				return getURL(null, spec);
			} else {
				return returns;
			}
		}
		
		protected URLStreamHandler getUnsupportedStreamHandler(String protocol) {
			// Known schemas get the Unsupported handler and anything else the Unknown handler.
			// Both make openConnection throw, each with its own exception.
			if (protocol!=null && registeredSchemas.contains(protocol.toLowerCase())) {
				return UnsupportedURLStreamHandler.getInstance();
			} else {
				return UnknownURLStreamHandler.getInstance();
			}
		}
		
		public URL getURL(String protocol, String host, int port, String file) throws MalformedURLException {
			// protocol must not be null, because normalizePort and normalizeFile call equals on
			// it.
			protocol=normalizeProtocol(protocol);
			try {
				URL returns=new URL(protocol, normalizeHost(host), normalizePort(port, protocol), normalizeFile(file, protocol));
				return cache(returns);
			} catch (MalformedURLException mue) {
				// After the first failure a placeholder handler is registered for the protocol,
				// and the retry uses it. A second failure propagates.
				DefaultURLStreamHandlerFactory.registerHandler(protocol, getUnsupportedStreamHandler(protocol));
				URL returns=new URL(protocol, normalizeHost(host), normalizePort(port, protocol), normalizeFile(file, protocol));
				return cache(returns);
			}
		}
		
		public URL getURL(String protocol, String host, String file) throws MalformedURLException {
			protocol=normalizeProtocol(protocol);
			try {
				URL returns=new URL(protocol, normalizeHost(host), normalizeFile(file, protocol));
				return cache(returns);
			} catch (MalformedURLException mue) {
				DefaultURLStreamHandlerFactory.registerHandler(protocol, getUnsupportedStreamHandler(protocol));
				URL returns=new URL(protocol, normalizeHost(host), normalizeFile(file, protocol));
				return cache(returns);
			}
		}
		
		public URL getURL(String protocol, String host, int port, String file, URLStreamHandler handler) throws MalformedURLException {
			protocol=normalizeProtocol(protocol);
			// Unlike the other overloads, this result is not cached and has no placeholder
			// fallback.
			URL returns=new URL(protocol, normalizeHost(host), normalizePort(port, protocol), normalizeFile(file, protocol), handler);
			return returns;
		}
		
		public URL getSupportedURL(URL context, String spec) throws MalformedURLException {
			// The cache key is the normalized external form, not spec.
			URL returns=normalize(new URL(context, spec));
			return cache(returns);
		}
		
		/**
		 * Fallbacks in order: the normal handler, then a placeholder handler resolved against
		 * context (or unknownProtocolURL when context is null), then MalformedURLStreamHandler. If
		 * all fail, a RuntimeException carries the first failure instead of a
		 * MalformedURLException.
		 */
		public URL getURL(URL context, String spec) {
			URL originalContext=context;
			try {
				return getSupportedURL(context, spec);
			} catch (MalformedURLException mue) {
				String protocol=getProtocol(spec);
				if (context==null) {
					context=unknownProtocolURL;
				}
				try {
					LOG.debug(new StringBuffer().append("getURL(").append(originalContext).append(", ").append(spec).append(") failed retrying in ").append(context).toString(), mue);
					URL returns=null;
					try {
						returns=normalize(new URL(context, spec, getUnsupportedStreamHandler(protocol)));
					} catch (MalformedURLException mue3) {
						LOG.info(new StringBuffer().append("getURL(").append(originalContext).append("|").append(context).append(", ").append(spec).append(") retry failed").toString(), mue3);
						returns=normalize(new URL(context, spec, MalformedURLStreamHandler.getInstance()));
					}
					return cache(returns);
				} catch (MalformedURLException mue2) {
					LOG.error(new StringBuffer().append("getURL(").append(originalContext).append("|").append(context).append(", ").append(spec).append(") retry failed").toString(), mue2);
					throw new RuntimeException(new StringBuffer().append(spec).append(" cannot be recognized as a URL relative to ").append(originalContext).toString(), mue);
				}
			}
		}
		
		public Iterator knownURLs() {
			// The snapshot keeps iteration unaffected by later cache changes or collected entries.
			ArrayList copy=new ArrayList(map.values());
			return copy.iterator();
		}
		
		protected int normalizePort(int port, String protocol) {
			if ((80==port && protocol.equals("http")) || (443==port && protocol.equals("https"))) {
				port=-1;
			}
			return port;
		}

		protected String normalizeProtocol(String proto) {
			// The fixed locale keeps lowercasing independent of the default locale, for example
			// Turkish dotted and dotless i.
			return (proto!=null?proto.toLowerCase(Locale.ENGLISH):null); 
		}
		
		protected String normalizeHost(String host) {
			return (host!=null?host.toLowerCase(Locale.ENGLISH):null);
		}
		
		protected static String PathComponentSeparator="/";
		
		protected String normalizeFile(String file, String proto) {
			// An empty http(s) path becomes the root path
			if ((file!=null && file.length()!=0) || (!proto.equals("http") && !proto.equals("https"))) {
				// Separators are returned as tokens too, so parts holds "/" entries alongside
				// segments.
				StringTokenizer comps=new StringTokenizer(file, PathComponentSeparator, true);
				int numComps=comps.countTokens();
				String[] parts=new String[numComps];
				int compIndex=0;
				boolean isDifferent=false;
				// The separator after a "." or ".." segment goes with it, so no "//" is left.
				boolean skipSeparator=false;
				while (comps.hasMoreTokens()) {
					String comp=comps.nextToken();
					if (comp.equals(".")) {
						isDifferent=true;
						skipSeparator=true;
					} else if (comp.equals("..")) {
						isDifferent=true;
						skipSeparator=true;
						// Each ".." drops the separator before it and the part before that, when
						// there is such a part; at the root or the start it drops nothing.
						if (compIndex>1 && !parts[compIndex-2].equals(PathComponentSeparator)) {
							compIndex-=2;
						}
					} else if (skipSeparator && comp.equals(PathComponentSeparator)) {
						skipSeparator=false;
					} else {
						skipSeparator=false;
						parts[compIndex++]=comp;
					}
				}
				// A file with no "." or ".." segment is returned as the same string. A non-http(s)
				// empty file stays "".
				if (isDifferent) {
					StringBuffer returns=new StringBuffer();
					for (int i=0; i<compIndex; i++) {
						returns.append(parts[i]);
					}
					return returns.toString();
				} else {
					return file;
				}
			} else {
				return PathComponentSeparator;
			}
		}
		
		public String[] getKnownSchemas() {
			// Returns a new array, so callers cannot change registeredSchemas through it.
			return (String[])registeredSchemas.toArray(new String[0]);
		}

	}
	
	// Known schemas: their URLs get an UnsupportedURLStreamHandler instead of an UnknownURLStreamHandler.
	private static HashSet registeredSchemas=new HashSet(Arrays.asList(new String[]{
			"javascript",
			"java",
			"clsid",
			"ftp",
			"http",
			"gopher",
			"mailto",
			"news",
			"nntp",
			"telnet",
			"wais",
			"file",
			"prospero",
			"z39.50s",
			"z39.50r",
			"cid",
			"mid",
			"vemmi",
			"service",
			"imap",
			"nfs",
			"acap",
			"rtsp",
			"tip",
			"pop",
			"data",
			"dav",
			"opaquelocktoken",
			"sip",
			"sips",
			"tel",
			"fax",
			"modem",
			"ldap",
			"https",
			"soap.beep",
			"soap.beeps",
			"xmlrpc.beep",
			"xmlrpc.beeps",
			"urn",
			"go",
			"h323",
			"ipp",
			"tftp",
			"mupdate",
			"pres",
			"im",
			"mtqp",
			"iris.beep",
			"dict",
			"snmp",
			"afs",
			"tn3270",
			"mailserver"
	}));
	
	public abstract URL getURL(String spec) throws MalformedURLException;
	public abstract URL getSupportedURL(String spec) throws MalformedURLException;
	public abstract URL getURL(String protocol, String host, int port, String file) throws MalformedURLException;
	public abstract URL getURL(String protocol, String host, String file) throws MalformedURLException;
	public abstract URL getURL(String protocol, String host, int port, String file, URLStreamHandler handler) throws MalformedURLException;
	public abstract URL getURL(URL context, String spec) throws MalformedURLException;
	public abstract URL getSupportedURL(URL context, String spec) throws MalformedURLException;
	public abstract URL normalize(URL url);
	public abstract Iterator knownURLs();
	public abstract String[] getKnownSchemas();
	public abstract boolean isUnsupported(URL url);
}
