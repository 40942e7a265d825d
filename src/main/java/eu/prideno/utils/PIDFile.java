package eu.prideno.utils;

import com.jezhumble.javasysmon.JavaSysMon;

import eu.prideno.common.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores PIDs in files and creates kill files.
 */
public class PIDFile {

    /**
     * Default location for PIDs to be stored in.
     */
    static final File DEFAULT_FILE = new File("pidfile");

    /**
     * Create a PID file
     */
    public static void create() {
        create(DEFAULT_FILE);
    }

    /**
     * Create a PID file
     * @param file PID file
     */
    public static void create(File file) {
        try {
            JavaSysMon monitor = new JavaSysMon();
            // JavaSysMon provides the PID of the running JVM.
            String pid = "" + monitor.currentPid();
            // The result of delete is ignored. Files.write with default options creates or
            // truncates the file anyway.
            if (file.exists()) {
                file.delete();
            }
            Files.write(file.toPath(), pid.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Only IOException is logged and swallowed, so startup continues without a PID file.
            Log.error("Error while getting process PID", ex);
        }
    }
    
    /**
     * Creates a file that kills the current JVM
     * when executed. The file is created on the
     * current folder. Its name depends on the OS:
     * ui-kill.bat on Windows and ui-kill.sh otherwise.
     */
    public static void createStopScript() {
        try {
            JavaSysMon monitor = new JavaSysMon();
            
            // Determine OS
            boolean windows = monitor.osName().toLowerCase().contains("windows");
            
            // Create file handle
            File file = new File(windows ? "ui-kill.bat" : "ui-kill.sh");
            
            // Erase older file
            if (file.exists()) {
                file.delete();
            }
            
            // Get the command
            String script;
            if(windows) {
                // Both commands kill forcibly: kill -9 sends SIGKILL, so no shutdown hooks run.
                script = "TASKKILL /F /PID ";
            } else {
                script = "kill -9 ";
            }
            script += monitor.currentPid();
            
            // Write the file
            Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
            
            // Scripts in unix systems are to be executable
            if (!windows) {
                // Sets the execute bit for the owner only, and the result is ignored.
                file.setExecutable(true);
            }
            
            // Print a line to know where to execute this file
            Log.info("Kill file created in " + file.getAbsolutePath());
        } catch (IOException ex) {
            // Any IOException is only logged, so no stop script exists afterwards and no error
            // reaches the caller.
            Log.error("Error while getting process PID", ex);
        }
    }
    
    /**
     * Main entrypoint
     * @param args These are ignored
     */
    public static void main(String[] args) {
        // The script holds the PID of the JVM that runs this main.
        createStopScript();
    }
}
