/*
 * Starts the web server, passing the classpath resource SampleWeb.json as its argument when none
 * is given.
 */
package garrato.core.local;

import garrato.core.web.WebServer;

public class LocalWebServer {

    public static void main(String[] argv) throws Exception {
        if(argv.length == 0){
            argv = new String[]{ LocalWebServer.class.getClassLoader().getResource("SampleWeb.json").getPath() };
        }
        WebServer.main(argv);
    }

}
