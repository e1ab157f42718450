// Stand-in for Minecraft's ServerAddress (class_639).
package net.minecraft;

public class class_639 {
    final String host;
    final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
