// 框架类 pridalia.ubsi.container.Info 的替代实现（stub），仅含本项目用到的运行时信息
package pridalia.ubsi.container;

import java.lang.management.ManagementFactory;

public class Info {

    /**
     * 控制器运行时信息
     */
    public static class Controller {
        public String run_path;    // 运行路径
        public long start_time;    // 启动时间
        public String java;        // Java版本
        public String os;          // 操作系统
        public long memory_used;   // 已用内存
        public long memory_max;    // 最大内存
    }

    /**
     * 填充运行时信息
     */
    public static Controller getController(Controller info) {
        Runtime rt = Runtime.getRuntime();
        info.start_time = ManagementFactory.getRuntimeMXBean().getStartTime();
        info.java = System.getProperty("java.version");
        info.os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        info.memory_used = rt.totalMemory() - rt.freeMemory();
        info.memory_max = rt.maxMemory();
        return info;
    }
}
