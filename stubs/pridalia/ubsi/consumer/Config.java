// 框架类 pridalia.ubsi.consumer.Config 的替代实现（stub），仅含本项目用到的配置数据结构
package pridalia.ubsi.consumer;

import java.util.Map;

public class Config {

    public Consumer consumer;                    // 运行中的设置
    public Map<String, Object> consumer_restart; // 已保存、重启后生效的设置
    public Map<String, String> consumer_comment; // 设置项说明

    /**
     * 消费者设置
     */
    public static class Consumer {
        public String redis_host;     // Redis主机
        public int redis_port = 6379; // Redis端口
    }

    /**
     * 日志配置
     */
    public static class Log {
        public LogOpt options = new LogOpt();
        public LogAccess[] consumer = new LogAccess[0]; // 访问日志规则
    }

    /**
     * 日志选项
     */
    public static class LogOpt {
        public boolean error = true; // 是否记录错误日志
    }

    /**
     * 访问日志规则
     */
    public static class LogAccess {
        public String service; // 服务名
        public String entry;   // 接口方法
    }

    /**
     * 日志文件
     */
    public static class LogFile {
        public String name; // 文件名
        public long size;   // 字节数
        public long time;   // 修改时间
    }
}
