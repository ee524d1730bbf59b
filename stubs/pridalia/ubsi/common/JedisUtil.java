// 框架类 pridalia.ubsi.common.JedisUtil 的替代实现（stub），交由Jedis连接池访问Redis
package pridalia.ubsi.common;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisUtil {

    static JedisPool Pool = null;

    /**
     * 连接Redis
     */
    public static void init(String host, int port) {
        if (Pool != null) {
            Pool.close();
        }
        Pool = new JedisPool(host, port);
    }

    /**
     * 是否已连接Redis
     */
    public static boolean isInited() {
        return Pool != null;
    }

    /**
     * 获取一个Redis连接，用后需关闭
     */
    public static Jedis getJedis() {
        return Pool.getResource();
    }
}
