/*
 * Sorts the device into a level from 0 to 4, or -1 when probing fails. judgeDeviceLevel first
 * checks the model name against a list of models that go straight to level 0. Otherwise it
 * combines a memory level taken from total RAM with a CPU level. The CPU level comes from matching
 * a lowercased hardware string, built from /proc/cpuinfo and Build fields, against four chip-name
 * lists. Only when no name matches does it use the highest core frequency and the core count read
 * from sysfs or /proc/cpuinfo. The static lists and level constants are the only shared state, and
 * the probing methods keep nothing between calls.
 */
package com.unity3d.customplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class AutoQualityManager {

    /**
     * Single shared instance, created lazily by GetInstance().
     */
    private static volatile AutoQualityManager instance = null;
    /**
     * Entries are lowercased and matched as substrings of the lowercased Build.MODEL. A hit makes
     * judgeDeviceLevel return level 0 before memory or CPU are read, so an entry also catches
     * longer model names that contain it.
     */
    public static ArrayList<String> deviceModelLevel0List = new ArrayList<String>(
            Arrays.asList(
                    //android
                    "SM-J610F",
                    "SM-J510FN",
                    "SM-J415F",
                    "CPH1803",
                    "RNE-L01",
                    "RMX1811",
                    "SM-J610FN",
                    "SM-J415G",
                    "vivo Y71A",
                    "Redmi 5A",
                    "CPH2557",
                    "OPD2302",
                    "SM-T295",
                    "SM-T290",
                    "CPH1729",
                    "RMX3261",
                    "RMX3263",
                    "vivo 1724"

            )
    );

    /**
     * Levels rise with capability, and judgeDeviceLevel compares them with >= and ==, so the
     * values must stay ordered from 0 to 4.
     */
    public final int DEVICE_LEVEL_4 = 4;//高端机
    public final int DEVICE_LEVEL_3 = 3;//中高
    public final int DEVICE_LEVEL_2 = 2;//中端机
    public final int DEVICE_LEVEL_1 = 1;//中低端机
    public final int DEVICE_LEVEL_0 = 0;//低端机
    public final int DEVICE_LEVEL_UNKNOWN = -1;//未知设备
    /**
     * Returned by the probing methods when a count or frequency cannot be read; it has the same
     * value as DEVICE_LEVEL_UNKNOWN.
     */
    public final int DEVICEINFO_UNKNOWN = -1;

    /**
     * Chip names for CPU level 1, matched case-insensitively as substrings of the getHardWare
     * string. judgeCPU checks this list first and then levels 2, 3 and 4, so a string holding
     * entries from several lists gets the lowest of their levels.
     */
    public static ArrayList<String> deviceLevel1List = new ArrayList<String>(
            Arrays.asList(
                    //exynos
                    "Exynos 7 Octa 5433",
                    "Exynos 7 Octa 7420",
                    "Exynos 7880",
                    "Exynos 5 Octa",
                    "Exynos 8 Octa 8890",
                    //Snapdragon
                    "SDM630",
                    "SDM636",
                    "SDM632",
                    "MSM8976",
                    "MSM8953",
                    "MSM8956",
                    "MSM8940",
                    "MSM8917",
                    "MSM8920",
                    "MSM8937",
                    "SDM429",
                    "SDM439",
                    "SDM450",
                    "MSM8992",
                    "MSM8994",
                    "APQ8084",
                    "MSM8952",
                    "MSM8936",
                    "MSM8929",
                    "MSM8916",
                    "MSM8016",
                    "MSM8939",
                    "MSM8974",
                    "MSM 8974",
                    "MSM8274",
                    "MSM8674",
                    "MSM8274",
                    "APQ8074",


                    //MTK
                    "MT6757",
                    "MT6763",

                    // HISILICON
                    "Kirin910",
                    "Kirin920",
                    "Kirin925",
                    "Kirin928",
                    "Kirin930",
                    "Kirin935",
                    "Kirin950",
                    "Kirin955",
                    "Kirin650",
                    "Kirin655",
                    "Kirin658",
                    "Kirin659",
                    "hi3610",
                    "hi3620",
                    "hi3625",
                    "hi3628",
                    "hi3630",
                    "hi3635",
                    "hi3650",
                    "hi3655",
                    "hi6250",
                    "hi6255",
                    "hi6258",
                    "hi6259",

                    "hammerhead"
            )
    );

    /**
     * CPU level 2 names; consulted only when no level 1 entry matched.
     */
    public static ArrayList<String> deviceLevel2List = new ArrayList<String>(
            Arrays.asList(
                    "Exynos 7885",
                    //MTK
                    "MT6762",
                    "MT6765",
                    "Helio P30",
                    "MT6765",
                    "MT6761",
                    "MT6768",
                    "MT6771",

                    "MT6797",
                    "MT6799"
            )
    );

    /**
     * CPU level 3 names, consulted after levels 1 and 2 find nothing; "Helio G90" here also
     * matches a string containing "Helio G90T".
     */
    public static ArrayList<String> deviceLevel3List = new ArrayList<String>(
            Arrays.asList(
                    // Samsung
                    "Exynos 9609",
                    "Exynos 9610",
                    "Exynos 9611",
                    // Snapdragon
                    "SDM712",
                    "SDM670",
                    "SDM660",
                    "MSM8998",
                    "MSM8996",
                    "SDM710",
                    // HISilicon
                    "Kirin710",
                    "Kirin960",
                    "Kirin970",
                    "hi3660",
                    "hi3670",

                    // MTK
                    "Helio P70",
                    "Helio P90",
                    "Helio P95",
                    "Helio G90T",
                    "Helio G70",
                    "Helio G80",
                    "Helio G85",
                    "Helio G90"
            )
    );

    /**
     * CPU level 4 names, checked last of the four lists.
     */
    public static ArrayList<String> deviceLevel4List = new ArrayList<String>(
            Arrays.asList(
                    // Samsung
                    "Exynos 9810",
                    "Exynos 9820",
                    "Exynos 9825",
                    "Exynos 980",
                    "Exynos 990",
                    // Snapdragon
                    "SM7125",
                    "SM6150",
                    "SM7150",
                    "SM7250",
                    "SM7250",
                    "SDM845",
                    "SM8150",
                    "SM8250",
                    // HISilicon
                    "Kirin810",
                    "Kirin820",
                    "Kirin980",
                    "Kirin985",
                    "Kirin990",
                    "hi3680",
                    "hi3685",
                    "hi3690",
                    // MTK
                    "Dimensity 1000",
                    "MT6885",
                    "MT6889"
            )
    );

    public AutoQualityManager() {

    }

    /**
     * synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized AutoQualityManager GetInstance() {
        if (instance == null) {
            instance = new AutoQualityManager();
        }
        return instance;
    }

    /**
     * MemoryInfo.totalMem is in bytes; judgeMemory converts it to MB.
     */
    public long getTotalMemory(Context context) {
        // 获取的是总内存，不是可用内存
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * Accepts entries named "cpu" followed only by digits, such as "cpu0" or "cpu12", and rejects
     * "cpufreq" or "cpuidle". A bare "cpu" also passes, because the digit loop has nothing to
     * check.
     */
    private final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (!Character.isDigit(path.charAt(i)))
                        return false;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the highest cpuinfo_max_freq over all cores in kHz, or -1. A core whose file is
     * missing, unreadable or does not start with digits is skipped. If no core gives a value, the
     * "cpu MHz" line of /proc/cpuinfo is used instead, and any IOException makes the result -1.
     */
    public int getCPUMaxFreqKHz(Context context) {
        int maxFreq = DEVICEINFO_UNKNOWN;
        try {
            // The core count is read again on every pass. If it is -1, the loop does not run and
            // the /proc/cpuinfo fallback is taken.
            for (int i = 0; i < this.getNumberOfCPUCores(context); i++) {
                String filename =
                        "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File cpuInfoMaxFreqFile = new File(filename);
                if (cpuInfoMaxFreqFile.exists() && cpuInfoMaxFreqFile.canRead()) {
                    byte[] buffer = new byte[128];
                    FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                    try {
                        // Only the leading digits of one read are parsed, so "1804800\n" gives
                        // 1804800 kHz.
                        stream.read(buffer);
                        int endIndex = 0;
                        //Trim the first number out of the byte buffer.
                        while (Character.isDigit(buffer[endIndex]) && endIndex < buffer.length) {
                            endIndex++;
                        }
                        String str = new String(buffer, 0, endIndex);
                        // An empty digit run throws NumberFormatException here, which skips this
                        // core.
                        int freqBound = Integer.parseInt(str);

                        if (freqBound > maxFreq)
                            maxFreq = freqBound;
                    } catch (NumberFormatException e) {
                        //Fall through and use /proc/cpuinfo.
                    } finally {
                        stream.close();
                    }
                }
            }

            // If the "cpu MHz" line is not found, parseFileForValue returns -1, which becomes
            // -1000. That is not above -1, so the result stays -1.
            if (maxFreq == DEVICEINFO_UNKNOWN) {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                try {
                    int freqBound = parseFileForValue("cpu MHz", stream);
                    freqBound *= 1000; //MHz -> kHz

                    if (freqBound > maxFreq)
                        maxFreq = freqBound;
                } finally {
                    stream.close();
                }
            }
        } catch (IOException e) {
            maxFreq = DEVICEINFO_UNKNOWN; //Set the frequency to -1 on error.
        }

        return maxFreq;
    }

    /**
     * Tries the "0-N" range in /sys/devices/system/cpu/possible, then in present, and finally
     * counts the cpuN entries in the cpu directory.
     */
    public int getNumberOfCPUCores(Context context) {
        int cores;
        try {
            cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (cores == DEVICEINFO_UNKNOWN) {
                cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }
            if (cores == DEVICEINFO_UNKNOWN) {
                // listFiles returns null when the directory cannot be listed; the
                // NullPointerException from .length is caught below and gives -1.
                cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
            }
        } catch (SecurityException e) {
            cores = DEVICEINFO_UNKNOWN;
        } catch (NullPointerException e) {
            cores = DEVICEINFO_UNKNOWN;
        }

        return cores;
    }

    /**
     * Reads only the first line of the file; a missing file or a read error leaves -1.
     */
    private int getCoresFromFileInfo(String fileLocation) {
        InputStream is = null;
        int coreCount = DEVICEINFO_UNKNOWN;
        try {
            is = new FileInputStream(fileLocation);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String fileContents = buf.readLine();
            buf.close();
            coreCount = getCoresFromFileString(fileContents);
        } catch (IOException e) {
            return coreCount;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
        return coreCount;
    }

    /**
     * String.matches needs the whole string to match, so only a range starting at 0 counts. "0-7"
     * gives 7 + 1 = 8 cores, while "0", "0-3,6" or "1-7" give -1.
     */
    private int getCoresFromFileString(String str) {
        if (str == null || !str.matches("0-[\\d]+$")) {
            return DEVICEINFO_UNKNOWN;
        }
        return Integer.parseInt(str.substring(2)) + 1;
    }

    /**
     * Scans only the first 1024 bytes from a single read. At the buffer start and after each
     * newline it compares bytes with textToMatch, and on a full match it returns the first number
     * later on that line; it returns -1 if nothing matches or the read fails.
     */
    private int parseFileForValue(String textToMatch, FileInputStream stream) {
        byte[] buffer = new byte[1024];
        try {
            int length = stream.read(buffer);
            for (int i = 0; i < length; i++) {
                // Only line starts are tried, so the text must open a line; i is moved past the
                // newline before comparing.
                if (buffer[i] == '\n' || i == 0) {
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < length; j++) {
                        int textIndex = j - i;
                        if (buffer[j] != textToMatch.charAt(textIndex)) {
                            break;
                        }
                        if (textIndex == textToMatch.length() - 1) {
                            return extractValue(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }

        return -1;
    }

    /**
     * Walks from the last matched byte toward the end of the line and parses the first digit run.
     * "cpu MHz : 1804.000" yields 1804, because the run stops at the dot. A line with no digit
     * gives -1.
     */
    private int extractValue(byte[] buffer, int index) {
        while (index < buffer.length && buffer[index] != '\n') {
            if (Character.isDigit(buffer[index])) {
                int start = index;
                index++;
                while (index < buffer.length && Character.isDigit(buffer[index])) {
                    index++;
                }
                // The hibyte form with 0 maps each byte to the char of the same value, which is
                // enough for ASCII digits.
                String str = new String(buffer, 0, start, index - start);
                return Integer.parseInt(str);
            }
            index++;
        }
        return -1;
    }

    // get available memory size in system
    public long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 当前系统的可用内存
        return mi.availMem;
    }

    public String getBrand() {
        return Build.BRAND;//手机品牌
    }

    public String getModel() {
        return Build.MODEL;//手机型号
    }

    //获取硬件信息
    public String getHardWare(Context context) {
        // Appends, with no separator, the value after "Hardware:" on every matching cpuinfo line,
        // then Build.BOARD and Build.HARDWARE. judgeCPU only searches this string for substrings,
        // so a chip name in any of the three sources can match. If cpuinfo cannot be read, only
        // the Build parts remain.
        String hardware = "";
        try (FileReader fr = new FileReader("/proc/cpuinfo");
             BufferedReader br = new BufferedReader(fr)) {
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    // The limit of 2 keeps any later colons inside the value.
                    hardware += text.split(":\\s+", 2)[1];
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            hardware += Build.BOARD;
            hardware += Build.HARDWARE;
        } catch (Exception e) {

        }

        return hardware;
    }

    // 根据机型、内存和CPU判定设备级别
    public int judgeDeviceLevel(Context context) {

        // The memory and CPU levels combine as follows. Either at 0 gives 0, and CPU 1 or 2 gives
        // that level. CPU 4 stays 4 only with memory level 3, and every other case gives 3. For
        // example, 4096 MB (memory 2) with CPU 4 gives 3. Memory is never -1 and never 4.
        Log.d("@@@@@@@@: ", "getModel: " + this.getModel());
        String model = this.getModel().toLowerCase();
        int mapResult = DEVICE_LEVEL_UNKNOWN;
        //直接判定不支持的设备
        for (int i = 0; i < deviceModelLevel0List.size(); i++) {
            if (model.contains(deviceModelLevel0List.get(i).toLowerCase())) {
                return DEVICE_LEVEL_0;
            }
        }

        try {
            int memoryLevel = judgeMemory(context);
            int CpuLevel = judgeCPU(context);
            if (memoryLevel == DEVICE_LEVEL_0 || CpuLevel == DEVICE_LEVEL_0) {
                mapResult = DEVICE_LEVEL_0;
            } else if (memoryLevel >= DEVICE_LEVEL_1 && CpuLevel == DEVICE_LEVEL_1) {
                mapResult = DEVICE_LEVEL_1;
            } else if (memoryLevel >= DEVICE_LEVEL_1 && CpuLevel == DEVICE_LEVEL_2) {
                mapResult = DEVICE_LEVEL_2;
            } else if (memoryLevel >= DEVICE_LEVEL_3 && CpuLevel == DEVICE_LEVEL_4) {
                mapResult = DEVICE_LEVEL_4;
            } else {
                mapResult = DEVICE_LEVEL_3;
            }
        } catch (Exception e) {
            // A runtime exception from the probes, for example one thrown inside getHardWare, ends
            // here as unknown.
            mapResult = DEVICE_LEVEL_UNKNOWN;
        }
        return mapResult;
    }

    /**
     * Integer division turns bytes into MB, so a 4294967296-byte device reports 4096 MB, which is
     * level 2. Level 3 is the highest this method can return.
     */
    private int judgeMemory(Context context) {
        // totalMemory->MB
        long totalMemory = getTotalMemory(context) / 1024 / 1024;
        int memResult = DEVICE_LEVEL_UNKNOWN;
        if (totalMemory <= 1500) {
            memResult = DEVICE_LEVEL_0;
        } else if (totalMemory <= 3500) {
            memResult = DEVICE_LEVEL_1;
        } else if (totalMemory <= 5500) {
            memResult = DEVICE_LEVEL_2;
        } else {
            memResult = DEVICE_LEVEL_3;
        }

        return memResult;
    }

    /**
     * Chip names take priority: any list match returns at once. Only otherwise is the max
     * frequency bucketed, with the core count splitting the top two bands. The frequency is first
     * divided by 1000, so 1804800 kHz becomes 1804 MHz, and an unknown -1 becomes 0.
     */
    private int judgeCPU(Context context) {
        String CPU = this.getHardWare(context).toLowerCase();
        // freq-> MHz
        int freq = getCPUMaxFreqKHz(context) / 1000;

        int cpuResult = DEVICE_LEVEL_UNKNOWN;
        int cpuCores = getNumberOfCPUCores(context);
        //mtk freq minus 500
        if (CPU.contains("mt")) {
            freq = freq - 500;
        }

        //优先按芯片名匹配，不区分大小写
        for (int i = 0; i < deviceLevel1List.size(); i++) {
            if (CPU.contains(deviceLevel1List.get(i).toLowerCase())) {
                return DEVICE_LEVEL_1;
            }
        }

        for (int i = 0; i < deviceLevel2List.size(); i++) {
            if (CPU.contains(deviceLevel2List.get(i).toLowerCase())) {
                return DEVICE_LEVEL_2;
            }
        }

        for (int i = 0; i < deviceLevel3List.size(); i++) {
            if (CPU.contains(deviceLevel3List.get(i).toLowerCase())) {
                return DEVICE_LEVEL_3;
            }
        }

        for (int i = 0; i < deviceLevel4List.size(); i++) {
            if (CPU.contains(deviceLevel4List.get(i).toLowerCase())) {
                return DEVICE_LEVEL_4;
            }
        }

        Log.d("@@@@@@@@: ", "freqMHz: " + freq);//未匹配芯片时按频率和核心数判定
        // Above 2000 MHz, four or fewer cores (including an unknown -1 count) cost one level. For
        // example, 2200 MHz gives 3 on 8 cores but 2 on 4 cores.
        if (freq <= 1600) {
            cpuResult = DEVICE_LEVEL_0;
        } else if (freq <= 2000) {
            cpuResult = DEVICE_LEVEL_1;
        } else if (freq <= 2500) {
            cpuResult = (cpuCores <= 4) ? DEVICE_LEVEL_2 : DEVICE_LEVEL_3;
        } else {
            cpuResult = (cpuCores <= 4) ? DEVICE_LEVEL_3 : DEVICE_LEVEL_4;
        }

        return cpuResult;
    }

}
