/*
 * Holds a host string and a path string as a plain mutable bean; each setter stores its argument
 * unchanged.
 */
package net.sytavio.bolt.account;

public class ContactInfo
{
    private String _host;
    private String _path;

    public String getHost() {

        return _host;

    }

    public void setHost(String host) {

        _host = host;

    }

    public String getPath() {

        return _path;

    }

    public void setPath(String path) {

        _path = path;

    }
}
