/*
 * Talks to a storage service over HTTPS by posting form bodies and reading XML replies. Most
 * operations build a URL on the cached host and append the uid and pwd fields from authParams.
 * They then fail on an HTTP error status and let parseResult reject any reply whose message is not
 * SUCCESS. Login through resolveAuth or copyEntry must come first: it installs temporary
 * credentials, runs fetchServerAddress to learn the host, then installs the final token. Listing
 * and search map each item element to an IDriveFile, and the quota lookup is cached after its
 * first success.
 */
package com.android.idrive;

import android.text.TextUtils;
import android.util.Log;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.XmlUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class IDriveProvider extends CloudClient
{
	/**
	 * Host for every endpoint except the address lookup; it is empty until fetchServerAddress
	 * stores it, and once set it is never looked up again.
	 */
	private String host;
	/**
	 * Quota from the first successful getTokenSource call; only that method assigns it.
	 */
	private TokenSource accountQuota;

	public IDriveProvider(String appKey, String appSec, Charset charset, boolean readonly)
	{
		super(charset,readonly);
		// Registers an empty root entry, with no type, under "/" in the inherited entries map.
		entries.put("/", new IDriveFile());
		defaultAuth = new OAuthToken(appKey, appSec);
	}

	/**
	 * Returns the reply's XML root only when its message attribute equals SUCCESS, ignoring case;
	 * otherwise it logs desc and throws a generic failure. Parse errors are rethrown unchecked.
	 */
	private Element parseResult(HttpResponse res)
	{
		Element root = null;

		try
		{
			root = res.getBodyXml();

			// An absent message reads as an empty string and fails, as does "FAILURE"; "Success"
			// passes.
			if(!root.getAttribute("message").equalsIgnoreCase("SUCCESS"))
			{
				Log.e(IDriveProvider.class.getSimpleName(), root.getAttribute("desc"));
				throw new Exception(StringResources.getPlainString(R.string.failed));
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}

		return root;
	}

	/**
	 * Renames by posting URL-encoded oldpath and newpath plus credentials; returns null, not the
	 * renamed entry.
	 */
	private FileInfoBase renameItem(String oldPath, String newPath)
	{
		try
		{
			String url = String.format("https://%s/evs/renameFileFolder", host);

			HttpPost req = new HttpPost(url);
		
			req.setHeader("Content-Type", formType.toString());
			req.setHeader("Accept",  xmlType.toString());

			String body = String.format("oldpath=%s&newpath=%s", encodeUrl(oldPath), encodeUrl(newPath));
			body += "&" + authParams();
			byte[] postData = body.getBytes(charsetName);
		    ByteArrayEntity entity = new ByteArrayEntity(postData);

		    req.setEntity(entity);			

			HttpResponse res = executeSimple(req);

			// HTTP errors throw before the body is read; parseResult then checks the service's own
			// status in the XML.
			if(res.checkFailure())
			{
				throw res.logAndGetException();
			}

			parseResult(res);
		}	
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}

		return null;
	}

	/**
	 * Does nothing when host is already set, so once a lookup succeeds no further request is sent.
	 */
	private void fetchServerAddress()
	{
		try
		{
			if(TextUtils.isEmpty(host))
			{
				String url = String.format("https://evs.idrive.com/evs/getServerAddress");

				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);			

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					// Only here is the HTTP failure wrapped in AuthException, so a rejected login
					// reads as an auth error.
					throw new AuthException(res.logAndGetException());
				}

				Element root = parseResult(res);
				// A reply without webApiServer gives an empty string, leaving host empty so the
				// next login asks again.
				host = root.getAttribute("webApiServer");
			}
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Both values are URL-encoded from the current auth, so auth must be set before any form
	 * request; the multipart upload sends them as separate parts instead.
	 */
	private String authParams()
	{
		String result = String.format("uid=%s&pwd=%s", encodeUrl(auth.getKey()), encodeUrl(auth.getSecret()));
		return result;
	}

	@Override
	public boolean requiresAuth(String path)
	{
		return false;
	}

	/**
	 * Posts the parent as p and the new folder's name as foldername; returns null rather than the
	 * created entry.
	 */
	@Override
	public FileInfoBase makeDirectory(String path, String newName)
	{
		try
		{
			String url = String.format("https://%s/evs/createFolder", host);

			HttpPost req = new HttpPost(url);
		
			req.setHeader("Content-Type", formType.toString());
			req.setHeader("Accept",  xmlType.toString());

			String body = String.format("p=%s&foldername=%s", encodeUrl(path), encodeUrl(newName));
			body += "&" + authParams();
			byte[] postData = body.getBytes(charsetName);
		    ByteArrayEntity entity = new ByteArrayEntity(postData);

		    req.setEntity(entity);			

			HttpResponse res = executeSimple(req);

			if(res.checkFailure())
			{
				throw res.logAndGetException();
			}

			parseResult(res);
		}	
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}

		return null;
	}

	/**
	 * Posts path alone to the deleteFile endpoint and returns once the reply reports success.
	 */
	@Override
	public void setReadOnly(String path, boolean value)
	{
		try
		{
			{
				String url = String.format("https://%s/evs/deleteFile", host);

				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = String.format("p=%s", encodeUrl(path));
				body += "&" + authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);			

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				parseResult(res);
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public String getAccountId()
	{
		return null;
	}

	/**
	 * Renames path to newName joined with the name part of path as FileUtils.getName returns it;
	 * e.g. /a/x.txt with /b targets the join of /b and x.txt.
	 */
	@Override
	public FileInfoBase createFolder(String path, String newName, boolean raw)
	{
		return renameItem(path, FileUtils.joinPath(newName, FileUtils.getName(path)));
	}

	/**
	 * Logs in with appKey and appSec. Empty values throw AuthException, and when auth is already
	 * held nothing is sent and the new values are ignored.
	 */
	@Override
	public void copyEntry(String path, String appKey, String appSec)
	{
		try
		{
			{
				if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSec))
				{
					throw new AuthException();
				}

				if(!hasAuth())
				{
					// A -1L token is installed first because fetchServerAddress sends credentials
					// read from auth.
					auth = new OAuthToken(appKey, appSec, -1L);

					fetchServerAddress();

					// Reached only if the host lookup succeeds; on failure auth keeps the -1L
					// token.
					auth = new OAuthToken(appKey, appSec);
				}
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Always throws an empty Exception through sneakyThrow.
	 */
	@Override
	public String getVersion()
	{
		throw sneakyThrow(new Exception());
	}

	/**
	 * Posts from as fileFolderPaths and to as p to the copyPasteFileFolder endpoint; returns null.
	 */
	@Override
	public FileInfoBase getEntry(String from, String to, boolean raw)
	{
		try
		{
			{
				String url = String.format("https://%s/evs/copyPasteFileFolder", host);

				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = String.format("fileFolderPaths=%s&p=%s", encodeUrl(from), encodeUrl(to));
				body += "&" + authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);			

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				parseResult(res);
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
		
		return null;
	}

	@Override
	public void onDisconnect()
	{		
	}

	/**
	 * Same two-step login as copyEntry but without its empty-value and existing-auth checks, so
	 * each call replaces auth.
	 */
	@Override
	public OAuthToken resolveAuth(String uid, String pwd)
	{
		auth = new OAuthToken(uid, pwd, -1L);

		fetchServerAddress();
		
		auth = new OAuthToken(uid, pwd);
		return auth;
	}

	/**
	 * Posts path and query as p and searchkey, then wraps each item element that
	 * XmlUtils.findChildren returns under the root as an IDriveFile.
	 */
	@Override
	public List searchEntries(String path, String query)
	{
		try
		{
			{
				String url = String.format("https://%s/evs/searchFiles", host);

				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = String.format("p=%s&searchkey=%s", encodeUrl(path), encodeUrl(query));
				body += "&" + authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				Element root = parseResult(res);
				List<FileInfoBase> result = new ArrayList();
				
				List<Element> items = XmlUtils.findChildren(root, "item");
								
				for(Element element:items)
				{
					FileInfoBase fi = new IDriveFile(element);					
					result.add(fi);					
				}			
				
				return result;
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}		
	}

	/**
	 * Same flow as searchEntries against browseFolder, with only the folder path sent as p.
	 */
	@Override
	public List listFolder(String path)
	{
		try
		{
			{
				String url = String.format("https://%s/evs/browseFolder", host);
				
				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = String.format("p=%s", encodeUrl(path));
				body += "&" + authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				Element root = parseResult(res);
				List<FileInfoBase> result = new ArrayList();
				
				List<Element> items = XmlUtils.findChildren(root, "item");
								
				for(Element element:items)
				{
					FileInfoBase fi = new IDriveFile(element);					
					result.add(fi);
				}			
				
				return result;
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}		
	}

	/**
	 * Posts path with thumbnail_type=T to the getThumbnail endpoint and hands back the reply
	 * stream. Exceptions are swallowed, but an Error still propagates.
	 */
	@Override
	public InputStream openFile(String path)
	{
		ProgressInputStream is = null;

		try
		{
			{
				String url = String.format("https://%s/evs/getThumbnail", host);
				
				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  anyType.toString());

				String body = String.format("thumbnail_type=T&p=%s", encodeUrl(path));
				body += "&" + authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);

				HttpResponse res = executeSimple(req);

				// Only the HTTP status is checked; parseResult is skipped because the body is
				// returned as a raw stream.
				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				is = res.getStream();
			}	
		}
		catch(Exception e)
		{
			// on failure no stream is returned
		}		

		return is;
	}

	@Override
	public HttpResponse readRange(String path, long offset, long end)
	{
		try
		{
			String url = String.format("https://%s/evs/downloadFile", host);

			HttpPost req = new HttpPost(url);
		
			// A Range header is sent for a positive offset or end; a positive end is the last
			// byte, otherwise the range stays open-ended.
			if(offset > 0 || end > 0)
			{
				// E.g. offset 100 with end 0 sends bytes=100-, offset 0 with end 499 sends
				// bytes=0-499, and both at 0 send no Range header.
				req.setHeader("Range", "bytes=" + offset + "-" + (end > 0 ? end : ""));
			}

			req.setHeader("Content-Type", formType.toString());
			req.setHeader("Accept",  anyType.toString());

			String body = String.format("p=%s", encodeUrl(path));
			body += "&" + authParams();
			byte[] postData = body.getBytes(charsetName);
		    ByteArrayEntity entity = new ByteArrayEntity(postData);

		    req.setEntity(entity);			

			HttpResponse res = executeSimple(req);

			if(res.checkFailure())
			{
				throw res.logAndGetException();
			}

			// Returned unparsed; nothing here reads or closes the body.
			return res;
		}	
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public String buildUrl(String path, boolean isDir, boolean dl)
	{
		return null;
	}

	/**
	 * Uploads as multipart: uid, pwd, target folder p and the file are separate parts, and
	 * ProgressEntity wraps the built entity together with pl. Returns null.
	 */
	@Override
	public FileInfoBase doPutFile(String path, String name, long size, InputStream is, ProgressListener pl)
	{
		try
		{
			String url = String.format("https://%s/evs/uploadFile", host);

			HttpPost req = new HttpPost(url);			
			// No Content-Type is set here; the multipart entity supplies its own, boundary
			// included.
			req.setHeader("Accept",  xmlType.toString());

			org.apache.http.HttpEntity entity = org.apache.http.entity.mime.MultipartEntityBuilder.create()
				.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE)
				.addPart("uid", new org.apache.http.entity.mime.content.StringBody(auth.getKey(), textType))
				.addPart("pwd", new org.apache.http.entity.mime.content.StringBody(auth.getSecret(), textType))
				.addPart("p", new org.apache.http.entity.mime.content.StringBody(path, textType))
				.addPart("testing", new org.apache.http.entity.mime.content.StringBody("yes", textType))
				.addPart("file", new SizedFileBody(this, is, octetType, decodeName(name), size)).build();

			ProgressEntity pe = new ProgressEntity(entity, pl);
		    req.setEntity(pe);

			HttpResponse res = executeSimple(req);

			if(res.checkFailure())
			{
				throw res.logAndGetException();
			}

			parseResult(res);			
		}	
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}

		return null;	
	}

	/**
	 * Renames from to the join of its parent, as FileUtils.getParent returns it, with to, so to
	 * acts as a new name in the same folder.
	 */
	@Override
	public FileInfoBase moveEntry(String from, String to, boolean raw)
	{
		return renameItem(from, FileUtils.joinPath(FileUtils.getParent(from), to));
	}

	/**
	 * Fetches quota with only the credentials as body and caches it, so later calls return the
	 * first result even if usage changes. A failed request caches nothing, and the next call
	 * retries.
	 */
	@Override
	public TokenSource getTokenSource()
	{
		try
		{
			if(accountQuota == null)
			{
				String url = String.format("https://%s/evs/getAccountQuota", host);
				
				HttpPost req = new HttpPost(url);
			
				req.setHeader("Content-Type", formType.toString());
				req.setHeader("Accept",  xmlType.toString());

				String body = authParams();
				byte[] postData = body.getBytes(charsetName);
			    ByteArrayEntity entity = new ByteArrayEntity(postData);

			    req.setEntity(entity);			

				HttpResponse res = executeSimple(req);

				if(res.checkFailure())
				{
					throw res.logAndGetException();
				}

				Element root = parseResult(res);

				accountQuota = new AccountQuota(root);
			}

			return accountQuota;
		}	
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}	
	}

	@Override
	public String getBaseUrl()
	{
		return "IDrive";
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so it never fails and the original throwable
		// propagates unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
