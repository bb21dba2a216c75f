/*
 * Translates one-byte ECG event codes into three parallel text forms: a beat or rhythm symbol, a
 * Chinese description and a short English abbreviation. It also renders raw bytes as uppercase
 * hexadecimal. The three lookup methods are independent switches over the same code space, so a
 * caller who wants every form of one event calls each method with the same byte. Their code sets
 * differ: symbols cover codes from 1 to 49 with gaps, while descriptions and abbreviations
 * recognise the same set, which ends with 48 to 50 and 61 to 63. Nothing is cached or shared, so
 * the methods may be called in any order.
 */
package com.obvifen.utils;

/**
 * EcgEventCodes - ECG事件代码工具类
 * <p>
 * 提供ECG事件代码到缩写、中文描述和节律符号的映射转换，
 * 以及将字节数组转换为十六进制字符串的功能。
 */
public class EcgEventCodes {
    /**
     * 将字节数组转换为十六进制字符串
     * <p>
     * 遍历字节数组，将每个字节转换为两位十六进制数字，
     * 不足两位的前面补零。最终结果转换为大写并去除首尾空格。
     *
     * @param bytes 待转换的字节数组
     * @return 十六进制字符串（大写）
     */
    public static String bytesToHex(byte[] bytes) {
        // The builder starts empty, so an empty array yields an empty string, and a null array
        // throws NullPointerException at bytes.length.
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255. Without it, a byte such as
            // (byte) 0xFF would sign-extend to -1 and print as "ffffffff".
            String temp = Integer.toHexString(0xFF & bytes[i]);
            String compute = "";
            // Values below 16 give one hex digit and get a leading zero, which keeps two
            // characters per byte, so the output is always twice as long as the input; for example
            // {0x0A, (byte) 0xFF} becomes "0a" + "ff", and then "0AFF".
            if (temp.length() == 1) {
                compute = "0";
            }
            sb.append(compute + temp);
        }
        // Uppercasing is done once on the whole string rather than on each byte.
        return sb.toString().toUpperCase().trim();
    }

    /**
     * 根据事件代码获取心律/节律符号
     * <p>
     * 未定义的代码返回"N"。
     *
     * @param typeEcg 事件类型代码
     * @return 心律符号字符串
     */
    public static String getRhythmSymbol(byte typeEcg) {
        // The symbol starts at "N", so code 1, every code without a case and any negative byte all
        // return "N"; the result alone cannot tell an unknown code from code 1.
        String rhythmSymbol = "N";
        // The byte is switched on as a signed value, so bytes 0x80 to 0xFF arrive as -128..-1 and
        // match no case.
        switch (typeEcg) {
            case 1:
                rhythmSymbol = "N";
                break;
            case 2:
                rhythmSymbol = "L";
                break;
            case 3:
                rhythmSymbol = "R";
                break;
            case 4:
                // Several results are longer than one character, such as "ABERR", "Learning",
                // "Pa", "Pv", "Pav" and "ACMAX", so callers cannot assume a symbol is a single
                // character.
                rhythmSymbol = "ABERR";
                break;
            case 5:
                rhythmSymbol = "V";
                break;
            case 6:
                rhythmSymbol = "F";
                break;
            case 7:
                rhythmSymbol = "J";
                break;
            case 8:
                rhythmSymbol = "A";
                break;
            case 9:
                rhythmSymbol = "S";
                break;
            case 10:
                rhythmSymbol = "E";
                break;
            case 11:
                rhythmSymbol = "j";
                break;
            case 12:
                rhythmSymbol = "/";
                break;
            case 13:
                rhythmSymbol = "Q";
                break;
            case 14:
                // Code 14 and code 35 both map to "n", so a symbol cannot always be turned back
                // into a single code.
                rhythmSymbol = "n";
                break;
            case 16:
                rhythmSymbol = "|";
                break;
            case 18:
                rhythmSymbol = "s";
                break;
            case 19:
                rhythmSymbol = "T";
                break;
            case 20:
                rhythmSymbol = "*";
                break;
            case 21:
                rhythmSymbol = "D";
                break;
            case 22:
                // The escape yields a single double-quote character as the symbol.
                rhythmSymbol = "\"";
                break;
            case 23:
                rhythmSymbol = "=";
                break;
            case 25:
                rhythmSymbol = "B";
                break;
            case 26:
                rhythmSymbol = "^";
                break;
            case 28:
                rhythmSymbol = "+";
                break;
            case 30:
                rhythmSymbol = "Learning";
                break;
            case 31:
                rhythmSymbol = "!";
                break;
            case 32:
                rhythmSymbol = "[";
                break;
            case 33:
                rhythmSymbol = "]";
                break;
            case 34:
                rhythmSymbol = "e";
                break;
            case 35:
                rhythmSymbol = "n";
                break;
            case 37:
                rhythmSymbol = "x";
                break;
            case 38:
                rhythmSymbol = "f";
                break;
            case 39:
                rhythmSymbol = "`";
                break;
            case 40:
                rhythmSymbol = "'";
                break;
            case 41:
                rhythmSymbol = "r";
                break;
            case 42:
                rhythmSymbol = "Pa";
                break;
            case 43:
                rhythmSymbol = "Pv";
                break;
            case 44:
                rhythmSymbol = "Pav";
                break;
            case 49:
                rhythmSymbol = "ACMAX";
                break;
            // Codes with no case, such as 15, 17, 24 or 27, fall through here and keep the initial
            // "N".
            default:
        }
        return rhythmSymbol;
    }

    /**
     * 根据事件代码获取中文描述
     * <p>
     * 返回ECG事件的中文全称描述：
     * <ul>
     *   <li>1-停搏, 2-室颤/室速, 3-室性过速</li>
     *   <li>4-室性心动过缓, 5-极度心动过速, 6-极度心动过缓</li>
     *   <li>7-非持续性室速, 8-室性节律</li>
     *   <li>9-多连发室早, 10-多连发室早</li>
     *   <li>11-室性成对, 12-室性成对, 13-室性成对</li>
     *   <li>14-多形PVCs, 15-R on T, 16-室性二联律</li>
     *   <li>17-室性三联律, 18-室性单发, 19-暂停</li>
     *   <li>20-夺获失败, 21-输出失败, 22-漏搏, 23-心动过速, 24-心动过缓, 25-心律不齐</li>
     *   <li>26-房颤, 27-室上性过速, 28-室上性成对, ...</li>
     *   <li>48-导联脱落或信号过载, 49-信号过载, 50-高频干扰</li>
     *   <li>61-心贴事件触发, 62-触发事件-服药, 63-触发事件-症状</li>
     * </ul>
     *
     * @param typeEcg 事件类型代码
     * @return 事件中文描述
     */
    public static String getEventDescription(byte typeEcg) {
        // The description starts empty, so an unknown or negative code returns "" rather than
        // null; callers that test for a known code should check isEmpty().
        String description = "";
        switch (typeEcg) {
            case 1:
                description = "停搏";
                break;
            case 2:
                description = "室颤/室速";
                break;
            case 3:
                description = "室性过速";
                break;
            case 4:
                description = "室性心动过缓";
                break;
            case 5:
                description = "极度心动过速";
                break;
            case 6:
                description = "极度心动过缓";
                break;
            case 7:
                description = "非持续性室速";
                break;
            case 8:
                description = "室性节律";
                break;
            case 9:
                // Codes 9 and 10 share one description, as do 11, 12 and 13 below. Only
                // getEventAbbreviation tells them apart (RUN1/RUN2 and CPT0/CPT1/CPT2), so a
                // description alone does not identify the code.
                description = "多连发室早";
                break;
            case 10:
                description = "多连发室早";
                break;
            case 11:
                description = "室性成对";
                break;
            case 12:
                description = "室性成对";
                break;
            case 13:
                description = "室性成对";
                break;
            case 14:
                description = "多形PVCs";
                break;
            case 15:
                description = "R on T";
                break;
            case 16:
                description = "室性二联律";
                break;
            case 17:
                description = "室性三联律";
                break;
            case 18:
                description = "室性单发";
                break;
            case 19:
                description = "暂停";
                break;
            case 20:
                description = "夺获失败";
                break;
            case 21:
                description = "输出失败";
                break;
            case 22:
                description = "漏搏";
                break;
            case 23:
                description = "心动过速";
                break;
            case 24:
                description = "心动过缓";
                break;
            case 25:
                description = "心律不齐";
                break;
            case 26:
                description = "房颤";
                break;
            case 27:
                description = "室上性过速";
                break;
            case 28:
                description = "室上性成对";
                break;
            case 29:
                description = "室上性二联律";
                break;
            case 30:
                description = "室上性三联律";
                break;
            case 31:
                description = "室上性单发";
                break;
            case 32:
                description = "感知失败";
                break;
            case 33:
                description = "ST抬高";
                break;
            case 34:
                description = "ST压低";
                break;
            // Codes 35 to 47 and 51 to 60 have no case and return the empty default.
            case 48:
                description = "导联脱落或信号过载";
                break;
            case 49:
                description = "信号过载";
                break;
            case 50:
                description = "高频干扰";
                break;
            // Codes 61, 62 and 63 equal 0x3D, 0x3E and 0x3F, the values of
            // EcgMessageClient.EnumEventType MANUAL_TRIGGER, MEDICATION and SYMPTOM, so a user
            // event's type byte maps to these three descriptions.
            case 61:
                description = "心贴事件触发";
                break;
            case 62:
                description = "触发事件-服药";
                break;
            case 63:
                description = "触发事件-症状";
                break;
            default:
        }
        return description;
    }

    /**
     * 根据事件代码获取英文缩写
     * <p>
     * 返回ECG事件的英文缩写（如ASYS、VF/VTA、VBRD等）。
     *
     * @param typeEcg 事件类型代码
     * @return 事件英文缩写字符串
     */
    public static String getEventAbbreviation(byte typeEcg) {
        // The abbreviation starts empty, so codes outside the cases below return "" rather than
        // null. The codes recognised here are exactly those getEventDescription recognises.
        String abbreviation = "";
        switch (typeEcg) {
            case 1:
                abbreviation = "ASYS";
                break;
            case 2:
                abbreviation = "VF/VTA";
                break;
            case 3:
                abbreviation = "VTA";
                break;
            case 4:
                abbreviation = "VBRD";
                break;
            case 5:
                abbreviation = "ETAC";
                break;
            case 6:
                abbreviation = "EBRD";
                break;
            case 7:
                abbreviation = "NSVT";
                break;
            case 8:
                abbreviation = "VRT";
                break;
            case 9:
                abbreviation = "RUN1";
                break;
            case 10:
                abbreviation = "RUN2";
                break;
            case 11:
                abbreviation = "CPT0";
                break;
            case 12:
                abbreviation = "CPT1";
                break;
            case 13:
                abbreviation = "CPT2";
                break;
            case 14:
                abbreviation = "MTI";
                break;
            case 15:
                abbreviation = "ROT";
                break;
            case 16:
                abbreviation = "BGM";
                break;
            case 17:
                abbreviation = "TGM";
                break;
            case 18:
                abbreviation = "VPB";
                break;
            case 19:
                abbreviation = "PAS";
                break;
            case 20:
                abbreviation = "PNC";
                break;
            case 21:
                abbreviation = "PNP";
                break;
            case 22:
                abbreviation = "MIS";
                break;
            case 23:
                abbreviation = "TAC";
                break;
            case 24:
                abbreviation = "BRD";
                break;
            case 25:
                abbreviation = "IREG";
                break;
            case 26:
                abbreviation = "AF";
                break;
            case 27:
                abbreviation = "SVTA";
                break;
            case 28:
                abbreviation = "SVCPT";
                break;
            case 29:
                abbreviation = "SVBGM";
                break;
            case 30:
                abbreviation = "SVTGM";
                break;
            case 31:
                abbreviation = "SVPB";
                break;
            case 32:
                abbreviation = "PNS";
                break;
            case 33:
                abbreviation = "STE";
                break;
            case 34:
                abbreviation = "STD";
                break;
            // From code 48 on, the result is a Chinese phrase rather than a short Latin
            // abbreviation, so any fixed-width or ASCII-only display of this value has to allow
            // for that.
            case 48:
                abbreviation = "导联脱落或信号过载(前端返回)";
                break;
            case 49:
                abbreviation = "信号过载(后端检测)";
                break;
            case 50:
                abbreviation = "高频干扰(后端检测)";
                break;
            case 61:
                abbreviation = "手动触发事件-心贴按键产生";
                break;
            case 62:
                abbreviation = "手动触发事件-服药";
                break;
            case 63:
                abbreviation = "手动触发事件-症状";
                break;
            // Unknown codes keep the empty string set above.
            default:
        }
        return abbreviation;
    }
}
