// 框架类 pridalia.ubsi.consumer.Register 的替代实现（stub），仅含本项目用到的注册数据结构
package pridalia.ubsi.consumer;

public class Register {

    /**
     * 路由表项
     */
    public static class Router {
        public String service; // 服务名
        public String host;    // 主机
        public int port;       // 端口
    }

    /**
     * 请求统计
     */
    public static class Statistics {
        public long request; // 请求次数
        public long result;  // 返回次数
        public long success; // 成功次数
    }
}
