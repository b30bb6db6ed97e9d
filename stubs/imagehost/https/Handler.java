/*
 * Part of the image host stand-in (imagehost.ImageHost). A JVM started with
 * -Djava.protocol.handler.pkgs=imagehost opens every https URL through this handler, which sends it,
 * path and all, to the stand-in's plain HTTP port on this machine. The app's URLs stay as they are.
 */
package imagehost.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("imagehost.port", -1), url.getFile()).openConnection();
    }
}
