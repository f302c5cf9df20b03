/*
 * Key/secret pair with an optional extra string and an expiry. lifetime is given in seconds and
 * stored in milliseconds. The creation time is set 60 seconds in the past, and isValid treats the
 * token as expired a further 10 seconds early. Equality and hash use only key and secret. The key
 * may be null, and the secret is expected to be non-null.
 */
package com.android.cloud;

import java.io.Serializable;

public class OAuthToken implements Serializable {
    private String key;
    private String secret;
    private long timestamp;
    private long lifetime;
    private String extra;

    public OAuthToken(String secret, long lifetime) {
        this(null, secret, null, lifetime);
    }

    public OAuthToken(String key, String secret) {
        this(key, secret, null, 0);
    }
    
    public OAuthToken(String key, String secret, long lifetime) {
    		this(key, secret, null, lifetime);
    }

    public OAuthToken(String key, String secret, String extra, long lifetime) {
        this.key = key;
        this.secret = secret;
        // Backdating by 60 seconds makes validity err on the early side.
        this.timestamp = System.currentTimeMillis() - 60000;
        this.lifetime = lifetime * 1000;
        this.extra = extra;
    }

    public boolean isValid(){
        // A lifetime of 0 never expires, and a negative one is always invalid. For lifetime 3600
        // created at time T, the token is valid until T + 3530000 ms, which is 70 seconds before
        // the full hour.
        return lifetime == 0 || (lifetime > 0 && System.currentTimeMillis() < (timestamp + lifetime - 10000));
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getExtra() {
	return extra;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof OAuthToken)
                && (this.key == null ? ((OAuthToken)obj).key == null : this.key.equals(((OAuthToken)obj).key))
                && this.secret.equals(((OAuthToken)obj).secret);
    }

    @Override
    public int hashCode() {
        return (this.key == null ? 0 : this.key.hashCode()) ^ (this.secret.hashCode() << 1);
    }

    @Override
    public String toString() {
	    return "{key=\"" + key + "\", secret=\"" + secret + "\"}";
    }
}
