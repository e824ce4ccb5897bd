/*
 * Turns relative URIs requested by a Weex instance into absolute ones, resolved against the
 * instance's bundle URL. A URL registered with WeexRenderer for that instance id takes precedence
 * over the instance's own. Absolute URIs are returned unchanged.
 */
package com.dalvinor.jinweexlib.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.URIAdapter;

import java.util.List;

public final class WeexUriAdapter implements URIAdapter {
	@NonNull
	@Override
	public final Uri rewrite(WXSDKInstance instance, String type, Uri uri) {
		String bundleUrl = WeexRenderer.getBundleUrl(instance.getInstanceId());
		// An empty or missing renderer URL falls back to the bundle URL held by the instance.
		Uri baseUrl = Uri.parse(TextUtils.isEmpty(bundleUrl) ? instance.getBundleUrl() : bundleUrl);
		if (uri.isRelative()) {
			Uri.Builder builder = resolveRelativeUri(uri.buildUpon(), baseUrl, uri);
			uri = builder.build();
		}
		return uri;
	}
	
	// Resolves a relative uri against the base url's scheme, authority and directory.
	private static Uri.Builder resolveRelativeUri(Uri.Builder result, Uri baseUrl, Uri uri) {
		String authority = uri.getAuthority();
		// A scheme-relative URI that already has a host only takes the base scheme.
		if (authority != null) {
			result = result.scheme(baseUrl.getScheme());
			return result;
		}
		// The path is reset here so it can be rebuilt from the base directory plus the relative
		// path.
		result.encodedAuthority(baseUrl.getEncodedAuthority()).scheme(baseUrl.getScheme()).path(null);
		String uriPath = uri.getPath();
		if (uriPath.startsWith("/")) {
			// The leading slash is dropped because appendEncodedPath inserts its own separator.
			result.appendEncodedPath(uri.getEncodedPath().substring(1));
		} else {
			List<String> basePathSegments = baseUrl.getPathSegments();
			boolean baseEndOnSlash = baseUrl.getPath().endsWith("/");
			int count = basePathSegments.size();
			// For a base path /app/dist/index.js, the segments are [app, dist, index.js] and the
			// last one is dropped, so img/a.png becomes /app/dist/img/a.png. A base ending in "/"
			// keeps all its segments.
			int size = baseEndOnSlash ? 0 : 1;
			for (int i = 0, stop = count - size; i < stop; i++) {
				result.appendEncodedPath(basePathSegments.get(i));
			}
			result.appendEncodedPath(uri.getEncodedPath());
		}
		return result;
	}
}
