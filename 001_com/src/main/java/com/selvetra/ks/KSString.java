package com.selvetra.ks;

/**
 * String 유틸리티
 *
 */
/* package */class KSString {
    /**
     * 스트링을 치환 대상 스트링으로 분리한다.
     */
    public static String[] split(String text, String separator) {
        // If either is null or empty, the result is null.
        String[] rtn = null;
        if (text == null || text.length() == 0 ||
                separator == null || separator.length() == 0)
            return null;
        // The first pass counts separators, and n matches give n + 1 pieces. Empty pieces are
        // kept: "a,,b," split on "," gives ["a", "", "b", ""].
        int cnt = 0;
        String temp = text;
        int i = temp.indexOf(separator);
        while (i != -1) {
            temp = temp.substring(i + separator.length(), temp.length());
            cnt++;
            i = temp.indexOf(separator);
        }
        cnt++;
        rtn = new String[cnt];
        temp = text;
        for (int j = cnt; j > 0; j--) {
            int ii = temp.indexOf(separator);
            if (ii == -1) {
                // The text after the last separator fills the final slot.
                rtn[cnt - 1] = temp;
                break;
            } else {
                rtn[cnt - j] = temp.substring(0, ii);
                // 구분자 뒤의 나머지 문자열로 이동
                temp = temp.substring(ii + separator.length(), temp.length());
            }
        }
        return rtn;
    }
}
