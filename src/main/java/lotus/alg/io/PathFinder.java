package lotus.alg.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 *
 *
 * @ClassName : PathFinder
 * @Description:  按文件路径或类路径查找资源
 */
public class PathFinder {
    /**
     * Opens the file of that path (absolute, or relative to the working directory), else the
     * class path resource of that name.
     * @param name
     * @return an open stream, or null when neither exists
     */
    public static InputStream getResourceAsStream(String name) {
        File f = new File(name);
        try {
            if (f.isFile()) return new FileInputStream(f);
        } catch (Exception e) {
        }
        return PathFinder.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }
}
