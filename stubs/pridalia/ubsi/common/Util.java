// 框架类 pridalia.ubsi.common.Util 的替代实现（stub），仅含本项目调用的成员
package pridalia.ubsi.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * 空串检查，返回去掉首尾空白的字符串，空则返回null
     */
    public static String checkEmpty(String str) {
        return str == null || str.trim().isEmpty() ? null : str.trim();
    }

    /**
     * 读Json文件，文件不存在时返回null
     */
    public static Object readJsonFile(File file, Type type, Type... typeArguments) throws Exception {
        if (!file.exists()) {
            return null;
        }
        Type t = typeArguments.length == 0 ? type : TypeToken.getParameterized(type, typeArguments).getType();
        return new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), t);
    }

    /**
     * 写Json文件
     */
    public static void saveJsonFile(File file, Object data) throws Exception {
        Files.write(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 由key/value序列生成Map
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> toMap(Object... keyValues) {
        Map<String, T> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], (T) keyValues[i + 1]);
        }
        return map;
    }
}
