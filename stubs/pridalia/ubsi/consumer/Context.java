// 框架类 pridalia.ubsi.consumer.Context 的替代实现（stub），仅含本项目调用的成员
package pridalia.ubsi.consumer;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;
import redis.clients.jedis.Jedis;

public class Context {

    public static final String REG_RESTFUL = "pridalia.ubsi.register.restful"; // RESTful服务注册的Redis Hash

    static final String CONFIG_FILE = "pridalia.ubsi.consumer.json"; // 消费者配置文件
    static final String LOG_PATH = "pridalia.ubsi.logs";             // 日志目录

    static String RunPath = ".";
    static String LogApp = null;
    static Config.Consumer Settings = new Config.Consumer();
    static Config.Log LogConfig = new Config.Log();
    static Register.Router[] RouteTable = new Register.Router[0];
    static final Map<String, Map<String, Object>> Mock = new HashMap<>();
    static final Map<String, Map<String, Register.Statistics>> Statistics = new ConcurrentHashMap<>();

    /**
     * 启动，读取运行路径下的配置，按配置连接Redis
     */
    public static void startup(String runPath) throws Exception {
        RunPath = runPath;
        Config.Consumer cfg = readConfig();
        if (cfg != null) {
            Settings = cfg;
            if (Util.checkEmpty(cfg.redis_host) != null) {
                JedisUtil.init(cfg.redis_host, cfg.redis_port);
            }
        }
    }

    static Config.Consumer readConfig() throws Exception {
        return (Config.Consumer) Util.readJsonFile(new File(RunPath, CONFIG_FILE), Config.Consumer.class);
    }

    public static Config getConfig() throws Exception {
        Config config = new Config();
        config.consumer = Settings;
        Config.Consumer saved = readConfig();
        if (saved != null) {
            config.consumer_restart = Util.toMap("redis_host", saved.redis_host, "redis_port", saved.redis_port);
        }
        config.consumer_comment = Util.toMap("redis_host", "Redis主机", "redis_port", "Redis端口");
        return config;
    }

    /**
     * 保存设置，重启后生效
     */
    public static void setConfig(Config.Consumer consumer) throws Exception {
        Util.saveJsonFile(new File(RunPath, CONFIG_FILE), consumer);
    }

    public static Register.Router[] getRouteTable() {
        return RouteTable;
    }

    public static void setRouteTable(Register.Router[] router) {
        RouteTable = router;
    }

    public static synchronized void setMockData(String service, String entry, Object data) {
        Mock.computeIfAbsent(service, k -> new HashMap<>()).put(entry, data);
    }

    public static synchronized Object getMockData(String service, String entry) {
        Map<String, Object> entries = Mock.get(service);
        return entries == null ? null : entries.get(entry);
    }

    /**
     * 获取有Mock数据的服务及接口，service不为null时仅该服务
     */
    public static synchronized Map<String, Set<String>> getMockedEntry(String service) {
        Map<String, Set<String>> res = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> item : Mock.entrySet()) {
            if (service == null || service.equals(item.getKey())) {
                res.put(item.getKey(), new TreeSet<>(item.getValue().keySet()));
            }
        }
        return res;
    }

    /**
     * 清除Mock数据，service为null时清除全部，entry为null时清除整个服务
     */
    public static synchronized void clearMockData(String service, String entry) {
        if (service == null) {
            Mock.clear();
        } else if (entry == null) {
            Mock.remove(service);
        } else if (Mock.containsKey(service)) {
            Mock.get(service).remove(entry);
            if (Mock.get(service).isEmpty()) {
                Mock.remove(service);
            }
        }
    }

    public static void setLogApp(String url, String appId) {
        LogApp = appId + " " + url;
    }

    public static Logger getLogger(String type, String id) {
        return new Logger(type, id);
    }

    public static Config.Log getLogConfig() {
        return LogConfig;
    }

    public static void setLogConfig(Config.Log log) {
        LogConfig = log;
    }

    public static List<Config.LogFile> getLogFileList(String dir) {
        List<Config.LogFile> res = new ArrayList<>();
        File root = new File(RunPath, LOG_PATH), folder = new File(root, dir);
        File[] files = folder.toPath().normalize().startsWith(root.toPath().normalize()) ? folder.listFiles() : null;
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile()) {
                Config.LogFile file = new Config.LogFile();
                file.name = f.getName();
                file.size = f.length();
                file.time = f.lastModified();
                res.add(file);
            }
        }
        return res;
    }

    /**
     * 各服务/接口的请求统计，本程序不经消费者发出请求，故始终为空
     */
    public static Map<String, Map<String, Register.Statistics>> getStatistics() {
        return Statistics;
    }

    /**
     * 写入注册信息：以JSON存入Redis Hash
     */
    public static void setRegister(String type, String key, Object value) {
        try (Jedis jedis = JedisUtil.getJedis()) {
            jedis.hset(type, key, new Gson().toJson(value));
        }
    }

    public static <T> Map<String, T> getRegister(String type, Class<T> clazz) {
        Map<String, T> res = new HashMap<>();
        try (Jedis jedis = JedisUtil.getJedis()) {
            for (Map.Entry<String, String> item : jedis.hgetAll(type).entrySet()) {
                res.put(item.getKey(), new Gson().fromJson(item.getValue(), clazz));
            }
        }
        return res;
    }
}
