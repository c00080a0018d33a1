/*
 * Builds an HttpServletRequest for tests from a raw query string. The query is split on '&', and
 * each key and value is URL-decoded as UTF-8 and gathered in first-seen order. A dynamic proxy
 * then answers getRequestURI with a fixed path, getQueryString with the raw query, and the two
 * parameter getters from that map.
 */
package com.minezo.commoncgi;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A GET request to the servlet as the container hands it on: URI, query string and the decoded
 * parameters of the query.
 */
public class TestRequest
{
    public static HttpServletRequest get(String query) throws Exception
    {
        Map<String, List<String>> params = new LinkedHashMap<>();
        // A null query gives no parameters, while getQueryString still returns null.
        for (String pair : null == query ? new String[0] : query.split("&"))
        {
            // The key is everything before the first '=' and the value is the rest, so "a=b=c"
            // gives key a with value "b=c". A repeated key such as "x=1&x=2" collects the list [1,
            // 2].
            int eq = pair.indexOf('=');
            params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return (HttpServletRequest)Proxy.newProxyInstance(TestRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                    case "getRequestURI":
                        return "/commoncgi/ccgi";
                    case "getQueryString":
                        return query;
                    case "getParameter":
                        // getParameter gives the first value for a key, getParameterValues gives
                        // all of them in query order, and an absent key gives null from both.
                        return params.containsKey(args[0]) ? params.get(args[0]).get(0) : null;
                    case "getParameterValues":
                        return params.containsKey(args[0]) ? params.get(args[0]).toArray(new String[0]) : null;
                    default:
                        // Any other request method throws at once, so a test fails when the code
                        // under it calls anything beyond these four.
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
