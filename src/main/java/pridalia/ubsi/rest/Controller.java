/*
 * Serves the HTTP management endpoints under /controller: runtime info, ACL, route table, mock
 * data, configuration, log settings and log file downloads, and registration info. Almost every
 * handler first calls checkAcl, which maps the caller's address to a read/write bit mask held in
 * the static Acl map and the Policy default. enableAcl rebuilds that state from a Struct.Acl, both
 * at startup and after setAcl. The ACL and base URL are stored in a JSON file under the run path
 * through Starter.readFile and saveFile. Routes, mocks, consumer settings and log settings are
 * passed to Context.
 */
package pridalia.ubsi.rest;

import com.google.gson.Gson;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import pridalia.ubsi.common.XmlCodec;
import pridalia.ubsi.consumer.Config;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;
import pridalia.ubsi.container.Info;

/**
 * 入口控制类
 */
@RestController
@RequestMapping("/controller")
public class Controller {

    /**
     * Resolved against Starter.RunPath by getFilePath, so the file sits at <run
     * path>/pridalia.ubsi.rest.json and holds both the configured URL and the ACL.
     */
    static final String CONFIG_FILE = Starter.APP_ID + ".json"; // 配置文件

    /**
     * Per-address bit masks (1 = read, 2 = write). enableAcl replaces the whole map reference
     * instead of editing it, so checkAcl reads either the old table or the new one in full.
     */
    static Map<InetAddress, Byte> Acl = new HashMap<>();

    /**
     * Mask used for any address not in Acl. Its starting value of 3 allows read and write until a
     * stored ACL is loaded.
     */
    static byte Policy = 3;

    /**
     * The injected request is a proxy that resolves to the request being handled on the current
     * thread, which lets this singleton read headers per call.
     */
    @Autowired
    HttpServletRequest request; // 使用@Autowired自动装入实际的值

    /**
     * 检查ACL
     *
     * @param readonly 是否仅读
     * @throws Exception 异常
     */
    void checkAcl(boolean readonly) throws Exception {
        // The client address comes from the first of these headers that is present, non-empty and
        // not "unknown". If none qualifies, the socket's remote address is used.
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // Starts from the default mask, and only an exact address match in Acl overrides it.
        byte policy = Policy;
        if (ip != null) {
            ip = ip.trim();
            if (ip.indexOf(',') >= 0) {
                String[] xip = ip.split(",");
                ip = "";
                for (int i = 0; i < xip.length; i++) { // 在反向代理时存在多级ip
                    String x = xip[i].trim();
                    if (!x.isEmpty() && !"unknown".equalsIgnoreCase(x)) {
                        ip = x;
                        break;
                    }
                }
            }
            if (!ip.isEmpty()) {
                // A literal address is parsed directly, while a host name is resolved. A failure
                // throws UnknownHostException, which ends the request with an error.
                InetAddress addr = InetAddress.getByName(ip);
                if (addr != null) {
                    Byte value = Acl.get(addr);
                    if (value != null) {
                        policy = value;
                    }
                }
            }
        }
        // Reads need bit 1 and writes need bit 2. With mask 1 ("r") a GET passes but a POST is
        // refused, and mask 0 refuses both.
        if (readonly ? (policy & 1) == 0 : (policy & 2) == 0) {
            throw new Exception("access denied");
        }
    }

    /**
     * 获取运行时信息
     *
     * @return 取运行时信息
     */
    @GetMapping(value = "/info")
    public Info.Controller getRuntime() throws Exception {
        checkAcl(true);
        Info.Controller res = Info.getController(new Info.Controller());
        res.run_path = Starter.RunPath;
        return res;
    }

    /**
     * 获取ACL列表
     *
     * @return ACL列表
     */
    @GetMapping(value = "/acl")
    public Struct.Acl getAcl() throws Exception {
        checkAcl(true);
        // A stored ACL is returned as saved, so it shows the configured text rather than the
        // parsed masks.
        Struct.ConfigFile res = Starter.readFile(CONFIG_FILE, Struct.ConfigFile.class);
        if (res == null || res.acl == null) {
            Struct.Acl acl = new Struct.Acl();
            // With no stored ACL the answer is rebuilt from the default mask: Policy 3 gives "rw",
            // 2 gives "w" and 0 gives "".
            acl.default_auth = ((Policy & 1) > 0 ? "r" : "") + ((Policy & 2) > 0 ? "w" : "");
            acl.spec_auth = new HashMap<>();
            return acl;
        }
        return res.acl;
    }

    /**
     * Turns an authority string into a mask by letter presence, ignoring case and any other
     * characters: "rw" gives 3, "W" gives 2, and "x" or null gives 0.
     */
    static byte parseAcl(String acl) {
        byte res = 0;
        if (acl != null) {
            if (acl.indexOf('r') >= 0 || acl.indexOf('R') >= 0) {
                res |= 1;
            }
            if (acl.indexOf('w') >= 0 || acl.indexOf('W') >= 0) {
                res |= 2;
            }
        }
        return res;
    }

    /**
     * Each host key is resolved to all of its addresses at this moment, and each address gets the
     * same mask. A name that later resolves elsewhere therefore needs another enableAcl, and a
     * host that cannot be resolved throws.
     */
    static void enableAcl(Struct.Acl acl) throws Exception {
        Policy = parseAcl(acl.default_auth);
        Map<InetAddress, Byte> map = new HashMap<>();
        if (acl.spec_auth != null) {
            for (String host : acl.spec_auth.keySet()) {
                byte plc = parseAcl(acl.spec_auth.get(host));
                InetAddress[] addrs = InetAddress.getAllByName(host);
                for (InetAddress adr : addrs) {
                    map.put(adr, plc);
                }
            }
        }
        Acl = map;
    }

    /**
     * 设置ACL列表
     */
    @PostMapping(value = "/acl")
    public void setAcl(@RequestBody Struct.Acl acl) throws Exception {
        checkAcl(false);
        Struct.ConfigFile config = new Struct.ConfigFile();
        // The file keeps the configured URL (CfgUrl), not the derived RunUrl, so a URL computed at
        // startup is not written into the file.
        config.url = Starter.CfgUrl;
        config.acl = acl;
        // The file is written before the ACL takes effect, so if saving throws, the live ACL stays
        // unchanged.
        Starter.saveFile(CONFIG_FILE, config);
        enableAcl(acl);
    }

    /**
     * 获取服务路由表
     *
     * @return 服务路由表
     */
    @GetMapping(value = "/router")
    public Register.Router[] getRouter() throws Exception {
        checkAcl(true);
        return Context.getRouteTable();
    }

    /**
     * 设置路由表
     */
    @PostMapping(value = "/router")
    public void setRouter(@RequestBody Register.Router[] router) throws Exception {
        checkAcl(false);
        Context.setRouteTable(router);
    }

    /**
     * 获取Mock库Key集合
     *
     * @param service 服务名
     * @return Mock库Key集合
     */
    @GetMapping(value = "/mocked")
    public Map<String, Set<String>> getMocked(@RequestParam(name = "service", required = false) String service) throws Exception {
        checkAcl(true);
        return Context.getMockedEntry(service);
    }

    /**
     * 获取Mock数据
     *
     * @param service 服务名
     * @param entry   接口方法
     * @param xml     是否XML数据
     * @param cdata   是否添加XML CDATA
     * @return Mock数据
     */
    @GetMapping(value = "/mocked/{service}/{entry}")
    public String getMockedData(@PathVariable String service, @PathVariable String entry,
                                @RequestParam(name = "xml", required = false) String xml,
                                @RequestParam(name = "cdata", required = false) String cdata) throws Exception {
        checkAcl(true);
        Object res = Context.getMockData(service, entry);
        // Any value for xml, even an empty one, selects XML output. The cdata flag is likewise on
        // whenever its parameter is present.
        if (xml == null) {
            return new Gson().toJson(res);
        }
        return XmlCodec.encode(res, cdata != null, true);
    }

    /**
     * 设置Mock数据
     *
     * @param xml     XML数据
     * @param service 服务名
     * @param entry   接口方法
     */
    @PostMapping(value = "/mock/{service}/{entry}")
    public void setMockData(@RequestBody String xml,
                            @PathVariable String service, @PathVariable String entry) throws Exception {
        checkAcl(false);
        // The body is decoded as XML before it is stored, whatever the request's content type.
        Context.setMockData(service, entry, XmlCodec.decode(xml));
    }

    /**
     * Shared by the three mockclean endpoints, which pass null for the service or entry they omit.
     * It requires write permission.
     */
    void clearMockData(String service, String entry) throws Exception {
        checkAcl(false);
        Context.clearMockData(service, entry);
    }

    /**
     * 清空所有Mock数据
     */
    @PostMapping(value = "/mockclean")
    public void cleanMockData() throws Exception {
        clearMockData(null, null);
    }

    /**
     * 清空某一服务Mock数据
     *
     * @param service 服务名
     */
    @PostMapping(value = "/mockclean/{service}")
    public void cleanMockData(@PathVariable String service) throws Exception {
        clearMockData(service, null);
    }

    /**
     * 清空某一接口Mock数据
     *
     * @param service 服务名
     * @param entry   接口方法
     */
    @PostMapping(value = "/mockclean/{service}/{entry}")
    public void cleanMockData(@PathVariable String service, @PathVariable String entry) throws Exception {
        clearMockData(service, entry);
    }

    /**
     * 获取所有配置
     *
     * @return 所有配置
     */
    @GetMapping(value = "/config")
    public Struct.AllConfig getConfig() throws Exception {
        checkAcl(true);
        // Only the URL is exposed for the REST side. The restful_restart and restful_comment
        // fields come from the Struct.AllConfig initialisers.
        Struct.AllConfig all = new Struct.AllConfig();
        all.restful = new Struct.RestConfig();
        all.restful.url = Starter.RunUrl;
        Config consumer = Context.getConfig();
        all.consumer = consumer.consumer;
        all.consumer_restart = consumer.consumer_restart;
        all.consumer_comment = consumer.consumer_comment;
        return all;
    }

    /**
     * 设置所有配置
     */
    @PostMapping(value = "/config")
    public void setConfig(@RequestBody Struct.AllConfig config) throws Exception {
        checkAcl(false);
        // The file is re-read so that its stored ACL survives the rewrite. A missing file starts
        // from an empty ConfigFile.
        if (config.restful != null) {
            Struct.ConfigFile cfile = Starter.readFile(CONFIG_FILE, Struct.ConfigFile.class);
            if (cfile == null) {
                cfile = new Struct.ConfigFile();
            }
            // Updating RunUrl here makes the next scheduled registration publish the new address.
            // Updating CfgUrl stops a later setAcl from writing back the old one.
            if (config.restful.url != null) {
                cfile.url = config.restful.url;
                Starter.RunUrl = config.restful.url;
                Starter.CfgUrl = config.restful.url;
            }
            // The file is saved even when url is null, in which case it writes back what was read.
            Starter.saveFile(CONFIG_FILE, cfile);
        }
        // Consumer settings are handed to Context independently of the REST part, and either block
        // may be absent.
        if (config.consumer != null) {
            Context.setConfig(config.consumer);
        }
    }

    /**
     * 获取日志配置
     *
     * @return 日志配置
     */
    @GetMapping(value = "/log/config")
    public Struct.LogConfig getLogConfig() throws Exception {
        checkAcl(true);
        Config.Log logConfig = Context.getLogConfig();
        Struct.LogConfig config = new Struct.LogConfig();
        config.options = logConfig.options;
        config.consumer = logConfig.consumer;
        return config;
    }

    /**
     * 设置日志配置
     */
    @PostMapping(value = "/log/config")
    public void setLogConfig(@RequestBody Struct.LogConfig config) throws Exception {
        checkAcl(false);
        // Only options and consumer are copied from the request body.
        Config.Log logConfig = new Config.Log();
        logConfig.options = config.options;
        logConfig.consumer = config.consumer;
        Context.setLogConfig(logConfig);
    }

    /**
     * 获取日志文件列表
     *
     * @param dir 日志子目录
     * @return 日志文件列表
     */
    @GetMapping(value = "/log/files")
    public List<Config.LogFile> getLogFiles(@RequestParam(name = "dir", defaultValue = "") String dir) throws Exception {
        checkAcl(true);
        return Context.getLogFileList(dir);
    }

    ResponseEntity<InputStreamResource> getLogFile(String dir, String filename) throws Exception {
        checkAcl(true);
        // Builds <run path>/pridalia.ubsi.logs/[dir/]filename. A null or empty dir puts the file
        // directly in the log directory.
        String file = Starter.getFilePath("pridalia.ubsi.logs" + File.separator + (dir != null && !dir.isEmpty() ? (dir + File.separator) : "") + filename);
        // Normalizing resolves ".." segments, so a name like "../pridalia.ubsi.rest.json" lands
        // outside the log directory and is refused.
        if (!Paths.get(file).normalize().startsWith(Paths.get(Starter.getFilePath("pridalia.ubsi.logs")).normalize())) { // 只许日志目录下的文件
            throw new Exception("access denied");
        }
        // contentLength throws if the file does not exist, so a missing log ends in an error
        // rather than an empty download.
        FileSystemResource resource = new FileSystemResource(file);
        HttpHeaders headers = new HttpHeaders();
        headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.add("Content-Disposition", String.format("attachment; filename=\"%s\"", resource.getFilename()));
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "0");
        return ResponseEntity.ok().headers(headers).contentLength(resource.contentLength()).contentType(MediaType.parseMediaType("application/octet-stream")).body(new InputStreamResource(resource.getInputStream()));
    }

    /**
     * 下载日志文件
     *
     * @param filename 文件名
     * @return 文件下载流
     */
    @GetMapping(value = "/log/file/{filename}")
    public ResponseEntity<InputStreamResource> getLogFile(@PathVariable String filename) throws Exception {
        return getLogFile(null, filename);
    }

    /**
     * 下载日志文件
     *
     * @param dir      文件夹
     * @param filename 文件名
     * @return 文件下载流
     */
    @GetMapping(value = "/log/file/{dir}/{filename}")
    public ResponseEntity<InputStreamResource> getLogDirFile(@PathVariable String dir, @PathVariable String filename) throws Exception {
        return getLogFile(dir, filename);
    }

    /**
     * 获取微服务注册信息
     *
     * @return 微服务注册信息
     */
    @GetMapping(value = "/register")
    public Map<String, Struct.Register> getRegister() throws Exception {
        // Read through Starter, which returns null when Redis is not initialised.
        return Starter.getRegister();
    }
}
