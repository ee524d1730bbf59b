// 框架类 pridalia.ubsi.container.Bootstrap 的替代实现（stub）：本机直接运行时的主机名与端口
package pridalia.ubsi.container;

import java.net.InetAddress;

public class Bootstrap {

    /**
     * 本机主机名
     */
    public static String resolveHost() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * 对外端口，不经容器映射时即为监听端口
     */
    public static int resolvePort(int port) {
        return port;
    }
}
