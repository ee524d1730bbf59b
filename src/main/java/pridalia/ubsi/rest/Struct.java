/*
 * Groups the JSON shapes used by the REST controller, its config file and its Redis registration
 * record.
 */
package pridalia.ubsi.rest;

import java.util.Map;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Config;

@SuppressWarnings("WeakerAccess")
public class Struct {

    public static class Acl {

        public String default_auth; // ["r"|"w"|"rw"|""]

        /**
         * Keys are IP addresses or host names, and Controller.enableAcl resolves each one to its
         * addresses.
         */
        public Map<String, String> spec_auth; // [IP|DOMAIN: "r"|"w"|"rw"|""]
    }

    public static class RestConfig {

        public String url; // 访问的Base URL
    }

    public static class ConfigFile extends RestConfig {
        public Acl acl; // 访问认证
    }

    public static class AllConfig extends Config {

        public RestConfig restful;
        /**
         * Filled from Starter.CfgUrl when each instance is created, so it shows the configured URL
         * at that moment.
         */
        public Map<String, Object> restful_restart = Util.toMap("url", Starter.CfgUrl);
        public Map<String, String> restful_comment = Util.toMap("url", "访问地址");
    }

    public static class LogConfig {

        public Config.LogOpt options;

        public Config.LogAccess[] consumer;
    }

    public static class Register {

        public long request;

        public long failure;

        /**
         * Set by Starter.schedule to the time of each report, in milliseconds.
         */
        public long timestamp;
    }
}
