package com.selvetra.ks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Finds certificate files under the NPKI, GPKI and VCard folder trees, either in the app's data
 * directory or on external storage. SDCARD_ROOT is used unqualified and comes from
 * KSCertificateDirectory.
 */
public class KSCertificateLoader implements KSCertificateDirectory {

    /**
     * Collects the VCard certificates of every directory in pathArray into one Vector.
     */
    public static Vector<KSCertificate> getISPCertificateList(Context context, String[] pathArray) throws IOException, KSException {
        Vector<KSCertificate> ispCert = new Vector<KSCertificate>();
        for (String Path : pathArray) {
            KSCertificate[] ks = scanISPCertDir(Path);
            // Directories that are missing or empty give null and are skipped. Results follow the
            // order of pathArray.
            if (ks != null) {
                for (KSCertificate cert : ks) {
                    ispCert.add(cert);
                }
            }
        }
        return ispCert;
    }

    // 기본 저장 위치(SD카드 또는 앱 내부)의 VCard Directory를 탐색함.
    public static Vector<KSCertificate> getISPCertificateList(Context context) throws IOException, KSException {
        String[] findDir = new String[1];

        // Without mounted external storage the app's private data directory is used. Otherwise
        // only the SD card VCard folder is scanned, never both.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
            findDir[0] = context.getApplicationInfo().dataDir + "/VCard/";
        else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            findDir[0] = SDCARD_ROOT + "/VCard/";

        return getISPCertificateList(context, findDir);
    }

    /**
     * Each .cert file in dirPath is PEM-decoded and paired with the .priv key path of the same
     * base name.
     */
    private static KSCertificate[] scanISPCertDir(String dirPath) throws IOException, KSException {

        KSCertificate[] ks = null;

        File dir = new File(dirPath);
        String[] fileList = dir.list();

        // A missing or unreadable directory and an empty one both yield null. A directory with no
        // .cert files yields an empty array.
        if (fileList == null)
            return null;

        if (fileList.length == 0)
            return null;

        Vector<KSCertificate> tmpks = new Vector<KSCertificate>();
        for (int i = 0; i < fileList.length; i++) {
            byte[] cert = null;
            // Any name containing ".cert" counts, not only names ending with it.
            if (fileList[i].contains(".cert"))
            {
                cert = KSUtil.readFile(dirPath + "/" + fileList[i]);
                // The key path comes from the certificate file name, e.g. "u1.cert" gives
                // "u1.priv". replace changes every ".cert" in the name.
                tmpks.add(new KSCertificate(KSPem.decode(new String(cert)), dirPath, dirPath + "/" + fileList[i], dirPath + "/" + fileList[i].replace(".cert", ".priv")));
            }
        }

        ks = new KSCertificate[tmpks.size()];
        for (int i = 0; i < tmpks.size(); i++)
            ks[i] = tmpks.get(i);
        return ks;
    }

    /**
     ********************************************************************************************
     * 인증서 필터링 수행
     ********************************************************************************************
     */
    public static Vector<KSCertificate> cnCertFilter(Vector<KSCertificate> notFilteredCertList, String issuerCertFilter) throws KSException {
        Vector<KSCertificate> returnedUserCertList = new Vector<KSCertificate>();

        String[] issuerCns = null;

        // An empty or null filter returns the input Vector itself, not a copy, so changes to the
        // result also change the caller's list. The Iterable overloads return an empty list in
        // this case instead.
        if (issuerCertFilter == null || issuerCertFilter.equals(""))
            return notFilteredCertList;

        // The pipe is escaped because split takes a regex. Trailing empty pieces are dropped:
        // "A|B|" gives two names, and "|" alone gives zero, which returns an empty result below.
        issuerCns = issuerCertFilter.split("\\|");

        if (issuerCns == null || issuerCns.length == 0)
            return returnedUserCertList;

        for (int i = 0; i < notFilteredCertList.size(); i++) {
            KSCertificate ksCertificate = notFilteredCertList.get(i);

            for (int j = 0; j < issuerCns.length; j++) {
                // Names match ignoring case but otherwise exactly, with no trimming, so the filter
                // "A| B" does not match an issuer CN of "B". A certificate is added once per
                // matching filter entry, so repeating a name in the filter repeats the
                // certificate.
                if (ksCertificate.getIssuerCn().toLowerCase().equals(issuerCns[j].toLowerCase()))
                    returnedUserCertList.add(ksCertificate);
            }
        }

        return returnedUserCertList;
    }

    /**
     ********************************************************************************************
     * 인증서 필터링 수행
     ********************************************************************************************
     */
    public static Iterable<KSCertificate> cnCertFilter(Iterable<KSCertificate> certList, String cn) {
        ArrayList<KSCertificate> ret = new ArrayList<KSCertificate>();
        // Unlike the Vector overload, an empty or null filter yields an empty list, not the
        // unfiltered input. Checking "" first is harmless for null because "".equals(null) is
        // false.
        if ("".equals(cn)) return ret;
        if (cn == null) return ret;

        String[] issuerList = cn.split("\\|");
        if (issuerList == null || issuerList.length == 0) return ret;


        for (KSCertificate cert : certList)
            for (String filter : issuerList)
                if (cert.getIssuerCn().toLowerCase().equals(filter.toLowerCase()))
                    ret.add(cert);
        return ret;
    }

    /**
     ********************************************************************************************
     * 인증서 필터링 수행
     ********************************************************************************************
     */
    public static Iterable<KSCertificate> issuerCertFilter(Iterable<KSCertificate> certList, String issuer) {
        ArrayList<KSCertificate> ret = new ArrayList<KSCertificate>();
        // As with the CN filter, an empty or null issuer gives an empty list rather than the
        // input.
        if ("".equals(issuer)) return ret;
        if (issuer == null) return ret;

        String[] issuerList = issuer.split("\\|");
        if (issuerList == null || issuerList.length == 0) return ret;

        String dn;
        for (KSCertificate cert : certList) {
            for (String filter : issuerList) {
                // The whole issuer DN string is compared, ignoring case only, so a DN that differs
                // in spacing or attribute order does not match.
                dn = cert.getIssuerDn();
                if (dn.toLowerCase().equals(filter.toLowerCase()))
                    ret.add(cert);
            }
        }
        return ret;
    }

    /**
     ********************************************************************************************
     * 인증서 필터링 수행
     ********************************************************************************************
     */
    public static Vector<KSCertificate> issuerCertFilter(Vector<KSCertificate> notFilteredCertList, String issuerCertFilter) throws KSException {
        Vector<KSCertificate> returnedUserCertList = new Vector<KSCertificate>();

        String[] issuerDns = null;

        if (issuerCertFilter == null || issuerCertFilter.equals(""))
            return notFilteredCertList;

        issuerDns = issuerCertFilter.split("\\|");

        if (issuerDns == null || issuerDns.length == 0)
            return returnedUserCertList;

        for (int i = 0; i < notFilteredCertList.size(); i++) {
            KSCertificate ksCertificate = notFilteredCertList.get(i);

            for (int j = 0; j < issuerDns.length; j++) {
                if (ksCertificate.getIssuerDn().toLowerCase().equals(issuerDns[j].toLowerCase()))
                    returnedUserCertList.add(ksCertificate);
            }
        }

        return returnedUserCertList;
    }

    /**
     ********************************************************************************************
     * 인증서 필터링 수행
     ********************************************************************************************
     */
    public static Iterable<KSCertificate> policyOidCertFilter(Iterable<KSCertificate> certList, String policy) {
        ArrayList<KSCertificate> ret = new ArrayList<KSCertificate>();
        // An empty or null policy gives an empty list rather than the input.
        if ("".equals(policy)) return ret;
        if (policy == null) return ret;

        String[] policyOids = policy.split("\\|");
        if (policyOids == null || policyOids.length == 0) return ret;


        for (KSCertificate cert : certList)
            for (String filter : policyOids)
                if (cert.getOID().toLowerCase().equals(filter.toLowerCase()))
                    ret.add(cert);
        return ret;
    }

    /**
     ********************************************************************************************
     *
     * 정책 filter
     *
     * @param notFilteredCertList : filtering전 인증서 리스트
     *
     * @param policyOidCertFilter     : 폴리시 문자열
     *
     * @return 필터링된 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> policyOidCertFilter(Vector<KSCertificate> notFilteredCertList, String policyOidCertFilter) throws KSException {
        Vector<KSCertificate> returnedCertList = new Vector<KSCertificate>();

        String[] policyOids = null;

        if (policyOidCertFilter == null || policyOidCertFilter.equals(""))
            return notFilteredCertList;

        policyOids = policyOidCertFilter.split("\\|");

        if (policyOids == null || policyOids.length == 0)
            return returnedCertList;

        for (int i = 0; i < notFilteredCertList.size(); i++) {
            KSCertificate ksCertificate = notFilteredCertList.get(i);

            for (int j = 0; j < policyOids.length; j++) {
                // Each policy OID must equal the certificate's OID text exactly apart from case. A
                // certificate is added once per matching entry.
                if (ksCertificate.getOID().toLowerCase().equals(policyOids[j].toLowerCase()))
                    returnedCertList.add(ksCertificate);
            }
        }

        return returnedCertList;
    }

    /**
     ********************************************************************************************
     *
     * 현재 날짜를 기준으로 만료된 인증서 Filter Vector
     *
     * @return 필터링 된 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> FilterByExpiredTime(Vector<KSCertificate> certList) {

        Vector<KSCertificate> ret = new Vector<KSCertificate>();
        // A null list gives an empty Vector.
        if (certList == null) return ret;

        for (int i = 0; i < certList.size(); i++)
            if (certList.get(i).isExpired() == false)
                ret.add(certList.get(i));
        return ret;
    }

    /**
     ********************************************************************************************
     *
     * 현재 날짜를 기준으로 만료된 인증서 Filter Vector
     *
     * @return 필터링 된 Iterable<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Iterable<KSCertificate> FilterByExpiredTime(Iterable<KSCertificate> certList) {
        // Unlike the Vector overload there is no null check here, so certList must not be null.
        ArrayList<KSCertificate> ret = new ArrayList<KSCertificate>();
        for (KSCertificate cert : certList)
            if (cert.isExpired() == false)
                ret.add(cert);
        return ret;
    }

    /**
     ********************************************************************************************
     *
     * RootCA 인증서 리스트를 반환
     *
     * @param context : 안드로이드 어플리케이션 정보
     *
     * @return 루트 인증서 리스트를 담은 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> getRootCertificateList(Context context) {
        // Issuers are visited in getIssuerList order, with at most one entry each. As a side
        // effect, the NPKI and GPKI folder tree is created under the default storage root.
        Vector<KSCertificate> rootCert = new Vector<KSCertificate>();
        // ks 변수 초기화
        KSCertificate ks = null;
        // defalut path 생성
        String root = makePath(getDefaultStorageRoot(context), "NPKI");
        // default path에 NPKI Directory가 없다면 Directory초기화 수행
        initDir(context);
        // Issuer list만큼 탐색하며 스캔 수행
        for (String subPath : getIssuerList()) {
            // ks 변수에 Directory 스캔 결과 삽입
            ks = scanCACertDir(root + "/" + subPath);
            // 스캔 결과가 null이 아니라면, 즉 인증서가 존재했다면
            if (ks != null)
                // rootCert Vector에 ks element를 삽입함.
                rootCert.addElement(ks);
        }
        // 루트 인증서 리스트를 리턴함
        return rootCert;
    }

    /**
     ********************************************************************************************
     *
     * CACert 인증서 리스트를 얻음
     *
     * @param context : 안드로이드 어플리케이션 정보
     *
     * @return CACert 인증서 리스트를 담은 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> getCACertificateList(Context context) {

        // Same scan as the root list: one signCert.der per issuer folder, in getIssuerList order.
        // The folder tree is created as a side effect.
        Vector<KSCertificate> caCert = new Vector<KSCertificate>();

        // ks 변수 초기화
        KSCertificate ks = null;

        // defalut path 생성
        String root = makePath(getDefaultStorageRoot(context), "NPKI");

        // default path에 NPKI Directory가 없다면 Directory초기화 수행
        initDir(context);

        // Issuer list만큼 탐색하며 스캔 수행
        for (String subPath : getIssuerList()) {
            // ks 변수에 Directory 스캔 결과 삽입
            ks = scanCACertDir(root + "/" + subPath);
            // 스캔 결과가 null이 아니라면, 즉 인증서가 존재했다면
            if (ks != null)
                // caCert Vector에 ks element를 삽입함.
                caCert.addElement(ks);
        }

        // CACert 인증서 리스트를 리턴함
        return caCert;
    }

    /**
     ********************************************************************************************
     *
     * 디바이스의 저장소를 뒤져 USER 인증서 리스트를 얻음
     *
     * @param context : 안드로이드 어플리케이션 정보
     *
     * @return USER 인증서 리스트를 담은 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> getUserCertificateList(Context context) throws KSException {
        Vector<KSCertificate> userCert = new Vector<KSCertificate>();

        // tmpVecotr 변수 초기화
        Vector<KSCertificate> tmpVec = new Vector<KSCertificate>();
        Vector<KSCertificate> tmpVec2 = new Vector<KSCertificate>();

        //File 객체생성을 위한 file path
        File fp;

        //SD카드가 없으면 Local Storage만 뒤져서 인증서 가져옴
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
        {
            // default path에 NPKI Directory가 없다면 Directory초기화 수행
            initDir(context.getApplicationInfo().dataDir, context);

            // NPKI Directory 목록 가져오기
            fp = new File(context.getApplicationInfo().dataDir + "/" + "NPKI");
            // initDir has to run before this listing. The loop reads certList.length without a
            // null check, so NPKI must exist and be listable.
            String[] certList = fp.list();

            // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
            for (int i = 0; i < certList.length; i++) {
                // A failure in one issuer folder is swallowed so that the remaining issuers are
                // still scanned.
                try {
                    // try exception 처리 상황에 따른 Directory Scan 수행
                    tmpVec = scanUserCertDir(context.getApplicationInfo().dataDir + "/"
                            + "NPKI" + "/" + certList[i] + "/" + "USER");

                    for (int j = 0; j < tmpVec.size(); j++)
                        userCert.addElement(tmpVec.elementAt(j));
                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }
        }

        //localstorage와 Sdcard 구분해서 Sdcard 먼저뒤지도록 만듬
        else
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
                throw new KSException("Error : No Certificate Saving Place");

            // default path에 NPKI Directory가 없다면 Directory초기화 수행
            initDir(SDCARD_ROOT, context);

            // NPKI Directory 목록 가져오기
            fp = new File(SDCARD_ROOT + "/" + "NPKI");
            // initDir may fail to make NPKI on the card, e.g. without write access; the listing is
            // then null and the card holds no certificates.
            String[] certList = fp.list();
            if (certList == null) certList = new String[0];

            // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
            for (int i = 0; i < certList.length; i++) {
                try {
                    // try exception 처리 상황에 따른 Directory Scan 수행
                    tmpVec = scanUserCertDir(SDCARD_ROOT + "/" + "NPKI" + "/" + certList[i] + "/" + "USER");

                    for (int j = 0; j < tmpVec.size(); j++)
                        userCert.addElement(tmpVec.elementAt(j));
                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }

            //로컬에 저장된 인증서까지 겸용하기 위한 부분 추가
            fp = new File(context.getApplicationInfo().dataDir + "/" + "NPKI");

            // App-local certificates are appended after the SD card ones, so they get higher
            // positions in the result.
            if (fp != null)
            {
                // default path에 NPKI Directory가 없다면 Directory초기화 수행
                initDir(context.getApplicationInfo().dataDir, context);

                // NPKI Directory 목록 가져오기
                String[] LocalcertList = fp.list();

                // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
                for (int i = 0; i < LocalcertList.length; i++) {
                    try {
                        // try exception 처리 상황에 따른 Directory Scan 수행
                        tmpVec2 = scanUserCertDir(context.getApplicationInfo().dataDir + "/"
                                + "NPKI" + "/" + LocalcertList[i] + "/" + "USER");

                        for (int j = 0; j < tmpVec2.size(); j++)
                            userCert.addElement(tmpVec2.elementAt(j));
                    } catch (Exception e) {
                        tmpVec = new Vector<KSCertificate>();
                    }
                }
            }
        }
        return userCert;
    }


    /**
     ********************************************************************************************
     *
     * 디바이스의 저장소를 뒤져 USER 인증서 리스트를 얻음 (Gpki Support)
     *
     * @param context : 안드로이드 어플리케이션 정보
     *
     * @return USER 인증서 리스트를 담은 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> getUserCertificateListWithGpki(Context context) throws KSException {
        // With a mounted card the results come in this order: SD NPKI, SD GPKI, app NPKI, app
        // GPKI. Without a card only app NPKI, then app GPKI.
        Vector<KSCertificate> userCerts = new Vector<KSCertificate>();

        // tmpVecotr 변수 초기화
        Vector<KSCertificate> tmpVec = new Vector<KSCertificate>();

        //File 객체생성을 위한 file path
        File fp;

        //SD카드가 없으면 Local Storage만 뒤져서 인증서 가져옴
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
        {
            // default path에 NPKI Directory가 없다면 Directory초기화 수행
            initDir(context.getApplicationInfo().dataDir, context);

            // NPKI Directory 목록 가져오기
            fp = new File(context.getApplicationInfo().dataDir + "/" + "NPKI");
            String[] certList = fp.list();

            // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
            for (int i = 0; i < certList.length; i++) {
                try {
                    // try exception 처리 상황에 따른 Directory Scan 수행
                    tmpVec = scanUserCertDir(context.getApplicationInfo().dataDir + "/"
                            + "NPKI" + "/" + certList[i] + "/" + "USER");

                    for (int j = 0; j < tmpVec.size(); j++)
                        userCerts.addElement(tmpVec.elementAt(j));
                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }

            // GPKI Directory 뒤져서 인증서 존재가 있는지 탐색
            try {
                // class2 인증서만 확인
                tmpVec = scanGpkiUserCertDir(
                        context.getApplicationInfo().dataDir + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");

                for (int j = 0; j < tmpVec.size(); j++)
                    userCerts.addElement(tmpVec.elementAt(j));
            } catch (Exception e) {
                tmpVec = new Vector<KSCertificate>();
            }

        }
        //localstorage와 Sdcard 구분해서 Sdcard 먼저뒤지도록 만듬
        else
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
                throw new KSException("Error : No Certificate Saving Place");

            // default path에 NPKI Directory가 없다면 Directory초기화 수행
            initDir(SDCARD_ROOT, context);

            // NPKI Directory 목록 가져오기
            fp = new File(SDCARD_ROOT + "/" + "NPKI");
            String[] certList = fp.list();
            // null when initDir could not make NPKI on the card: no certificates there
            if (certList == null) certList = new String[0];

            // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
            for (int i = 0; i < certList.length; i++) {
                try {
                    // try exception 처리 상황에 따른 Directory Scan 수행
                    tmpVec = scanUserCertDir(SDCARD_ROOT + "/" + "NPKI" + "/" + certList[i] + "/" + "USER");

                    for (int j = 0; j < tmpVec.size(); j++)
                        userCerts.addElement(tmpVec.elementAt(j));
                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }

            // GPKI Directory 스캔
            try {
                // class2 인증서만 확인
                tmpVec = scanGpkiUserCertDir(
                        SDCARD_ROOT + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");

                for (int j = 0; j < tmpVec.size(); j++)
                    userCerts.addElement(tmpVec.elementAt(j));
            } catch (Exception e) {
                tmpVec = new Vector<KSCertificate>();
            }

            //로컬에 저장된 인증서까지 겸용하기 위한 부분 추가 - NPKI
            fp = new File(context.getApplicationInfo().dataDir + "/" + "NPKI");


            // NPKI Directory가 존재한다면,
            if (fp.exists())
            {
                // default path에 NPKI Directory가 없다면 Directory초기화 수행
                initDir(context.getApplicationInfo().dataDir, context);

                // The local NPKI folder is scanned only when it already exists. initDir has just
                // added any missing issuer folders, so this listing holds at least those names.
                String[] LocalCertList = fp.list();

                // NPKI 하위 Directory에 대해 Directory 스캔 수행
                for (int i = 0; i < LocalCertList.length; i++) {
                    try {
                        // scan을 수행하고, tmpVector변수에 객체 삽입
                        tmpVec = scanUserCertDir(context.getApplicationInfo().dataDir + "/"
                                + "NPKI" + "/" + LocalCertList[i] + "/" + "USER");
                        // 스캔 결과를 리턴 Vector에 element 삽입
                        for (int j = 0; j < tmpVec.size(); j++)
                            userCerts.addElement(tmpVec.elementAt(j));
                    } catch (Exception e) {
                        tmpVec = new Vector<KSCertificate>();
                    }
                }
            }

            //로컬에 저장된 인증서까지 겸용하기 위한 부분 추가 - GPKI
            fp = new File(context.getApplicationInfo().dataDir + "/" + "GPKI"
                    + "/" + "Certificate" + "/" + "class2");


            // GPKI Directory가 존재한다면,
            if (fp.exists())
            {
                try {
                    // 로컬 스토리지에서 스캔 수행
                    tmpVec = scanGpkiUserCertDir(
                            context.getApplicationInfo().dataDir + "/" + "GPKI"
                                    + "/" + "Certificate" + "/" + "class2");
                    // class2 인증서만 확인
                    for (int j = 0; j < tmpVec.size(); j++)
                        userCerts.addElement(tmpVec.elementAt(j));
                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }
        }
        return userCerts;

    }


    /**
     * Scans a single caller-given root, with no mount check: NPKI issuer folders first, then
     * GPKI/Certificate/class2. initDir creates the folder tree under rootPath as a side effect.
     */
    public static Vector<KSCertificate> getUserCertificateListWithGpki(String rootPath, Context context) throws KSException {
        Vector<KSCertificate> userCerts = new Vector<KSCertificate>();

        // tmpVecotr 변수 초기화
        Vector<KSCertificate> tmpVec = new Vector<KSCertificate>();

        // default path에 NPKI Directory가 없다면 Directory초기화 수행
        initDir(rootPath, context);

        // NPKI Directory 목록 가져오기
        File fp = new File(rootPath + "/" + "NPKI");
        String[] certList = fp.list();
        // null when initDir could not make NPKI under rootPath: no certificates there
        if (certList == null) certList = new String[0];

        // NPKI 하위 Directory 만큼 돌면서 Directory Scan 수행
        for (int i = 0; i < certList.length; i++) {
            try {
                // try exception 처리 상황에 따른 Directory Scan 수행
                tmpVec = scanUserCertDir(rootPath + "/" + "NPKI" + "/" + certList[i] + "/" + "USER");

                for (int j = 0; j < tmpVec.size(); j++)
                    userCerts.addElement(tmpVec.elementAt(j));
            } catch (Exception e) {
                tmpVec = new Vector<KSCertificate>();
            }
        }

        // GPKI Directory 스캔
        try {
            // class2 인증서만 확인
            tmpVec = scanGpkiUserCertDir(
                    rootPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");

            for (int j = 0; j < tmpVec.size(); j++)
                userCerts.addElement(tmpVec.elementAt(j));
        } catch (Exception e) {
            tmpVec = new Vector<KSCertificate>();
        }

        return userCerts;
    }


    /**
     ********************************************************************************************
     *
     * 디바이스의 저장소를 뒤져 GPKI USER 인증서 리스트를 얻음
     *
     * @param context : 안드로이드 어플리케이션 정보
     *
     * @return GPKI USER 인증서 리스트를 담은 Vector<KSCertificate>
     *
     ********************************************************************************************
     */
    public static Vector<KSCertificate> getGpkiUserCertificateList(Context context) throws KSException {
        // Reads only GPKI/Certificate/class2 and, unlike the other loaders, creates no folders. A
        // missing folder just gives an empty result.
        Vector<KSCertificate> gpkiUserCerts = new Vector<KSCertificate>();

        // tmpVecotr 변수 초기화
        Vector<KSCertificate> tmpVec = new Vector<KSCertificate>();

        // 로컬 저장소 뒤져야할 때
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
        {
            // GPKI Directory 스캔
            try {
                // class2 인증서만 확인
                tmpVec = scanGpkiUserCertDir(
                        context.getApplicationInfo().dataDir + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");

                for (int j = 0; j < tmpVec.size(); j++)
                    gpkiUserCerts.addElement(tmpVec.elementAt(j));

            } catch (Exception e) {
                tmpVec = new Vector<KSCertificate>();
            }

        }
        // SD카드 뒤져야할 때
        else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // GPKI Directory 스캔
            try {
                // class2 인증서만 확인
                tmpVec = scanGpkiUserCertDir(
                        SDCARD_ROOT + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");

                for (int j = 0; j < tmpVec.size(); j++)
                    gpkiUserCerts.addElement(tmpVec.elementAt(j));

            } catch (Exception e) {
                tmpVec = new Vector<KSCertificate>();
            }

            //로컬에 저장된 인증서까지 겸용하기 위한 부분 추가 - GPKI
            File fp = new File(context.getApplicationInfo().dataDir + "/"
                    + "GPKI" + "/" + "Certificate" + "/" + "class2");

            // GPKI Directory가 존재한다면,
            if (fp.exists()) {
                try {
                    // 로컬 스토리지에서 GPKI 스캔 수행
                    tmpVec = scanGpkiUserCertDir(
                            context.getApplicationInfo().dataDir
                                    + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
                    // class2 인증서만 확인
                    for (int j = 0; j < tmpVec.size(); j++)
                        gpkiUserCerts.addElement(tmpVec.elementAt(j));

                } catch (Exception e) {
                    tmpVec = new Vector<KSCertificate>();
                }
            }
        }
        return gpkiUserCerts;
    }


    /**
     ********************************************************************************************
     *
     * 입력 subjectDn을 바탕으로 userCertificate List를 뒤져비교 해당 포지션을 반환함
     *
     * @param subjectDn : 찾을 인증서의 Subject DN
     *
     * @param context : 어플리케이션 데이터
     *
     * @return 실패시 -3006, 성공시 vector의 해당 위치
     *
     ********************************************************************************************
     */
    public static int getUserCertificate(String subjectDn, Context context)
            throws UnsupportedEncodingException, KSException {
        // -3006 is returned both for a null DN and when no certificate matches.
        if (subjectDn == null)
            return -3006;

        // The returned position indexes the list built by getUserCertificateList, so it is only
        // meaningful against a list rebuilt under the same storage state. When several
        // certificates share a DN, the first one wins, and with a mounted card the SD card entries
        // come before app-local ones.
        Vector<KSCertificate> userCert = getUserCertificateList(context);

        for (int pos = 0; pos < userCert.size(); pos++) {
            // Both sides are lowercased and trimmed, so differences in case and in surrounding
            // spaces are ignored.
            if (userCert.elementAt(pos).getSubjectDn().toLowerCase().trim().equals(
                    subjectDn.toLowerCase().trim())) {
                return pos;
            }
        }
        return -3006;
    }

    /**
     ********************************************************************************************
     *
     * CACert Directory를 SCAN하고 반환
     *
     * @param dirPath : CACert가 저장된 Directory path
     *
     * @return KSCertificate 오브젝트
     *
     ********************************************************************************************
     */
    private static KSCertificate scanCACertDir(String dirPath) {
        KSCertificate ks = null;
        // Only a file named signCert.der directly inside the issuer folder is read, so there is at
        // most one certificate per issuer.
        String certPath = dirPath + "/signCert.der";
        File fp = new File(certPath);
        // 해당 Directory에 인증서 파일이 있는가?
        if (fp.exists()) {
            byte[] certByteArray = null;
            try {
                certByteArray = KSUtil.readFile(certPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // CA entries have no private key. Their key path is the literal text "null", not a
                // null reference.
                ks = new KSCertificate(certByteArray, dirPath, certPath, "null");
            } catch (KSException e) {
                e.printStackTrace();
            }
        }
        // Null when signCert.der does not exist in this folder. Errors while reading are printed
        // only.
        return ks;
    }

    /**
     ********************************************************************************************
     *
     * USER인증서를 Directory씩 Scan 후 반환함
     *
     * 파라미터로 해당 인증을 담은 Directory의 path가 넘어옴 [ex) storage/NPKI/DalroNia/USER]
     *
     * @param dirPath : 누적된 USER인증서 Directory Path
     *
     * @return 해당 Root Issuer에 대해 탐색한 USER인증서 리스트
     *
     ********************************************************************************************
     */
    private static Vector<KSCertificate> scanUserCertDir(String dirPath) throws Exception {
        //해당 디렉토리에서 인증서 File객체화
        File fp = new File(dirPath);
        String[] certList = null;
        //return할 CertListVector
        Vector<KSCertificate> certListVector = new Vector<KSCertificate>();
        //Exception 처리 상황 - Directory가 존재해야함
        if (fp.exists() && fp.isDirectory()) {
            // Directory의 인증서 이름 큐잉
            certList = fp.list();
            // 목록을 읽지 못했다면 예외를 던짐
            if (certList == null) {
                // Thrown when the folder exists but cannot be listed. A missing folder gives an
                // empty Vector instead.
                throw new Exception();
            }
            // numberOfUser Certs = certList.length
            int numberOfUserCerts = certList.length;
            // userCerts들 하나씩 돌면서
            for (int i = 0; i < numberOfUserCerts; i++) {
                // Each entry in USER is taken to be one certificate folder holding signCert.der
                // and signPri.key. An entry that cannot be read or parsed is skipped silently.
                String userCertDir = dirPath + "/" + certList[i];
                try {
                    String certPath = userCertDir + "/signCert.der";
                    String keyPath = userCertDir + "/signPri.key";
                    byte[] certByteArray = KSUtil.readFile(certPath);
                    //인증서 정보를 읽어 Vector에 집어넣기
                    certListVector.addElement(
                            new KSCertificate(certByteArray, userCertDir, certPath, keyPath));
                } catch (Exception e) {
                }
            }
        }
        return certListVector;
    }


    /**
     ********************************************************************************************
     *
     * GPKI USER인증서를 Directory씩 Scan 후 반환함
     *
     * 파라미터로 해당 인증을 담은 Directory의 path가 넘어옴 [ex) storage/GPKI/Certificate/class2]
     *
     * @param userDir : GPKI USER인증서 Directory Path
     *
     * @return 해당 Directory에서 탐색한 USER인증서 리스트
     *
     ********************************************************************************************
     */
    private static Vector<KSCertificate> scanGpkiUserCertDir(String userDir) throws Exception {
        //해당 디렉토리에서 인증서 File객체화
        File fp = new File(userDir);
        String[] certList = null;
        //return할 CertListVector
        Vector<KSCertificate> certListVector = new Vector<KSCertificate>();
        //Exception 처리 상황 - Directory가 존재해야함
        if (fp.exists()) {
            // Directory의 인증서 이름 큐잉
            certList = fp.list();
            // 목록을 읽지 못했다면 예외를 던짐
            if (certList == null) {
                throw new Exception();
            }
            // numberOfUser Certs = certList.length
            int numberOfUserCerts = certList.length;
            // userCerts들 하나씩 돌면서
            for (int i = 0; i < numberOfUserCerts; i++) {
                // Any name containing "_sig.cer" is taken as a signing certificate.
                int isCert = certList[i].indexOf("_sig.cer");
                if (isCert != -1) {
                    String certPath = userDir + "/" + certList[i];
                    // replace acts on the whole path, e.g. ".../class2/abc_sig.cer" gives
                    // ".../class2/abc_sig.key". A folder name containing "_sig.cer" would be
                    // rewritten too.
                    String keyPath = certPath.replace("_sig.cer", "_sig.key");
                    try {
                        byte[] certByteArray = KSUtil.readFile(certPath);
                        //인증서 정보를 읽어 Vector에 집어넣기
                        certListVector.addElement(
                                new KSCertificate(certByteArray, userDir, certPath, keyPath));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return certListVector;
    }

    /** ****************************************************************
     * @Com name : initDir
     * @desc : 인증서 저장을 위한 Directory를 생성
     * @param rootPath : 저장경로
     ***************************************************************** */
    static void initDir(String rootPath, Context context) {
        // path가 움직이지 않으므로 string하나를 NPKI Directory로 설정해줌
        File fp = new File(rootPath + "/" + "NPKI");
        // 해당 Directory가 존재하지 않는다면
        if (!fp.exists()) {
            // 해당 Directory 생성
            fp.mkdirs();
        }

        // Every issuer folder from getIssuerList is created under NPKI, so later listings of NPKI
        // return these names even when they hold no certificates. The results of mkdirs are
        // ignored, and a folder that could not be created shows up later as a null listing.
        for (String subpath : getIssuerList()) {
            // path가 움직이지 않으므로 string하나를 issuer Directory로 설정해줌
            fp = new File(rootPath + "/" + "NPKI" + "/" + subpath);
            // 해당 issuer Directory가 존재하지 않는다면
            if (!fp.exists()) {
                // 해당 Directory 생성
                fp.mkdirs();
            }
            // A missing signCert.der is seeded from the app's assets, NPKI/<issuer>/signCert.der.
            if (!new File(rootPath + "/NPKI/" + subpath + "/signCert.der").exists())
                copyAssetCertificate(context, rootPath, "NPKI/" + subpath);
            // 모든 issuerList에 대해 해당 Directory가 생성될때까지 반복
        }

        // mkdirs also creates missing parents, so GPKI and GPKI/Certificate would also come into
        // being through the class folder calls below.
        fp = new File(rootPath + "/" + "GPKI");

        if (!fp.exists())
            fp.mkdirs();

        fp = new File(rootPath + "/" + "GPKI" + "/" + "Certificate");
        if (!fp.exists())
            fp.mkdirs();

        fp = new File(rootPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class1");
        if (!fp.exists())
            fp.mkdirs();

        fp = new File(rootPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
        if (!fp.exists())
            fp.mkdirs();

    }

    /**
     * Copies the asset <assetRootDirName>/signCert.der to <basePath>/<assetRootDirName>/signCert.der.
     * A missing asset is printed only.
     */
    private static void copyAssetCertificate(Context c, String basePath, String assetRootDirName) {
        AssetManager am = c.getResources().getAssets();
        InputStream is = null;
        byte[] oriBytes = null;

        try {
            is = am.open(assetRootDirName + "/signCert.der");
            int oriSize = is.available();

            oriBytes = new byte[oriSize];
            is.read(oriBytes);
            KSUtil.saveFileAppend(basePath + "/" + assetRootDirName + "/signCert.der", oriBytes, false);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (is != null) is.close(); } catch (IOException e) { }
        }
    }

    /**
     ********************************************************************************************
     *
     * SDCARD나 LOCAL 영역을 지칭하는 문자열과 가변적인 PREFIX를 합쳐 String을 돌려줌.
     */
    public static String getAbsolutePath(String Location, String virtualPath, Context context) {
        // virtualPath must not be null. It is made to start and end with "/", e.g. "abc" becomes
        // "/abc/".
        if (!virtualPath.endsWith("/"))
            virtualPath += "/";
        // Only the exact text "mounted", the value of Environment.MEDIA_MOUNTED, selects external
        // storage. Any other value, null included, selects the app data directory.
        if (!virtualPath.startsWith("/"))
            virtualPath = "/" + virtualPath;
        // mounted로 지칭되지 않은 경우에는 앱 내부경로로 설정
        if (!"mounted".equals(Location))
            return context.getApplicationInfo().dataDir + virtualPath;
        else
            return Environment.getExternalStorageDirectory().getPath() + virtualPath;
    }

    /**
     ********************************************************************************************
     *
     * SDCARD나 LOCAL 영역을 지칭하는 String을 돌려줌.
     */
    public static String getAbsolutePath(String Location, Context context) {
        // Gives the storage root followed by "/", e.g. the data directory plus "/".
        return getAbsolutePath(Location, "/", context);
    }

    /********************************************************************************************
     * 어플리케이션 공간안의 모든 인증서를 가져옵니다.
     *
     * @param context 컨텍스트
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListfromApp(Context context) throws KSException, IOException {
        String[] path = new String[1];
        path[0] = KSCertificateLoader.getAbsolutePath("app", context);
        return getCertificateList(context, path);
    }

    /********************************************************************************************
     * SD카드 공간안에 있는 모든 인증서를 가져옵니다.
     *
     * @param context 컨텍스트
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListfromSDCard(Context context) throws KSException, IOException {
        String[] path = new String[1];
        path[0] = KSCertificateLoader.getAbsolutePath("mounted", context);
        return getCertificateList(context, path);
    }

    /********************************************************************************************
     * 디바이스 공간안에 있는 모든 인증서를 가져옵니다.
     *
     * @param context 컨텍스트
     * @param Path    스캔을 수행할 위치
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateList(Context context, String[] Path) throws KSException, IOException {
        return getCertificateList(context, Path, "NPKI");
    }

    /********************************************************************************************
     * 어플리케이션 공간안에 있는 모든 인증서를 가져옵니다.
     *
     * 단, V-Card는 찾지 않습니다.
     *
     * @param context 컨텍스트
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListfromAppWithGpki(Context context) throws KSException, IOException {
        String[] path = new String[1];
        path[0] = KSCertificateLoader.getAbsolutePath("app", context);
        return getCertificateListWithGpki(context, path);
    }

    /********************************************************************************************
     * 어플리케이션 공간안에 있는 label에 따른 모든 인증서(GPKI 포함)를 가져옵니다.
     * <p>
     * 단, V-Card는 찾지 않습니다.
     *
     * @param context 컨텍스트
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListfromAppWithGpki(Context context, String label) throws KSException, IOException {
        String[] path = new String[1];
        // label is appended right after the root's trailing "/" with no separator added after it,
        // e.g. the label "kb" gives the data directory plus "/kb".
        path[0] = KSCertificateLoader.getAbsolutePath("app", context) + label;
        return getCertificateListWithGpki(context, path);
    }

    /********************************************************************************************
     * SD카드 공간안에 있는 모든 인증서(GPKI 포함)를 가져옵니다.
     *
     * @param context 컨텍스트
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListfromSDCardWithGpki(Context context) throws KSException, IOException {
        String[] path = new String[1];
        path[0] = KSCertificateLoader.getAbsolutePath("mounted", context);
        return getCertificateListWithGpki(context, path);
    }

    /********************************************************************************************
     * 디바이스 공간안에 있는 모든 인증서를 가져옵니다.
     *
     * 단, V-Card는 찾지 않습니다.
     *
     * @param context 컨텍스트
     * @param Path    스캔을 수행할 위치
     * @return 인증서 리스트
     ********************************************************************************************/
    public static Iterable<KSCertificate> getCertificateListWithGpki(Context context, String[] Path) throws KSException, IOException {
        List<KSCertificate> certlist = new ArrayList<KSCertificate>();
        // NPKI results come before GPKI results in the returned list.
        Iterable<KSCertificate> certListNpki = getCertificateList(context, Path, "NPKI");
        Iterable<KSCertificate> certListGpki = getCertificateList(context, Path, "GPKI");

        for (KSCertificate cert : certListNpki)
            certlist.add(cert);

        for (KSCertificate cert : certListGpki)
            certlist.add(cert);

        return certlist;
    }

    public static Iterable<KSCertificate> getCertificateList(Context context, String[] Path, String type) throws KSException, IOException {
        List<KSCertificate> certlist = new ArrayList<KSCertificate>();
        List<KSCertificate> ks;

        // Any type other than "NPKI" or "GPKI" gives an empty list and creates no folders.
        if ("NPKI".equals(type)) {
            for (String path : Path) {
                // Each root gets its NPKI and GPKI folder tree before scanning, even though the
                // call only reads.
                initDir(path, context);
                for (String subpath : getIssuerList()) {
                    // Only the known issuer folders are scanned, so certificates under any other
                    // NPKI subfolder are not found.
                    ks = scanCertDir(path + "/" + type + "/" + subpath + "/");
                    if (ks != null) {
                        for (KSCertificate cert : ks) {
                            if (cert.isValidFormat()) certlist.add(cert);
                        }
                    }
                }
            }
        } else if ("GPKI".equals(type)) {
            for (String path : Path) {
                initDir(path, context);
                // A failure in one root's GPKI folder is printed, and the remaining roots are
                // still scanned.
                try {
                    ks = scanGpkiUserCertDir(path + "/" + type + "/" + "Certificate" + "/" + "class2");
                    if (ks != null) {
                        for (KSCertificate cert : ks) {
                            if (cert.isValidFormat()) certlist.add(cert);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ks = new Vector<KSCertificate>();
                }
            }
        }
        return certlist;
    }

    public static Vector<KSCertificate> getCertificateListAsVector(Context context, String[] path) throws KSException {
        try {
            return IterableToVector(getCertificateList(context, path));
        } catch (IOException e) {
            // Only IOException is mapped to -3604. A KSException from scanning passes through
            // unchanged.
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListfromAppAsVector(Context context) throws KSException {
        try {
            String[] path = new String[1];
            path[0] = KSCertificateLoader.getAbsolutePath("app", context);
            return IterableToVector(getCertificateList(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListfromSDCardAsVector(Context context) throws KSException {
        try {
            String[] path = new String[1];
            path[0] = KSCertificateLoader.getAbsolutePath("mounted", context);
            return IterableToVector(getCertificateList(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListWithGpkiAsVector(Context context, String[] path) throws KSException {
        try {
            return IterableToVector(getCertificateListWithGpki(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListfromAppWithGpkiAsVector(Context context) throws KSException {
        try {
            String[] path = new String[1];
            path[0] = KSCertificateLoader.getAbsolutePath("app", context);
            return IterableToVector(getCertificateListWithGpki(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListfromAppWithGpkiAsVector(Context context, String label) throws KSException {
        try {
            return IterableToVector(getCertificateListfromAppWithGpki(context, label));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> getCertificateListfromSDCardWithGpkiAsVector(Context context) throws KSException {
        try {
            String[] path = new String[1];
            path[0] = KSCertificateLoader.getAbsolutePath("mounted", context);
            return IterableToVector(getCertificateListWithGpki(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector<KSCertificate> IterableToVector(Iterable<KSCertificate> list) {
        Vector<KSCertificate> ret = new Vector<KSCertificate>();
        // A null input gives an empty Vector.
        if (list == null) return ret;
        for (KSCertificate cert : list)
            ret.add(cert);
        return ret;
    }

    private static String[] getIssuerList() {
        // This order sets the order of results in every issuer scan. The names must match folder
        // names exactly, case included.
        return new String[]{"KISA", "yessign", "DalroNia", "KICA", "CrossCert", "TradeSign", "NCASign",};
    }

    /**
     * Returns the certificates from all .der files under path at any depth, skipping files that
     * sit directly in an issuer folder and files whose name contains kmCert.
     */
    private static List<KSCertificate> scanCertDir(String path) throws KSException, IOException {
        File dir = new File(path);
        String[] fileList = dir.list();

        // A missing or unreadable folder and an empty folder both yield null rather than an empty
        // list, so callers must check for null.
        if (fileList == null) return null;

        if (fileList.length == 0) return null;

        List<KSCertificate> certlist = new ArrayList<KSCertificate>();
        List<KSCertificate> reclist;
        for (String file : fileList) {
            // Subfolders are walked recursively to any depth. Each nested result is filtered by
            // isValidFormat before it is merged.
            if (new File(path + "/" + file).isDirectory()) {
                reclist = scanCertDir(path + "/" + file);
                if (reclist != null) {
                    for (KSCertificate c : reclist) {
                        if (c.isValidFormat()) certlist.add(c);
                    }
                }
            }
            // Matching is by substring, so both "signCert.der" and "a.der.bak" pass. A name
            // containing "kmCert" is always skipped.
            if (file.contains(".der")) {
                boolean isIssuerCert = false;
                // Only the immediate parent folder name is checked. A .der file lying directly in
                // an issuer folder such as NPKI/yessign is skipped, while one nested deeper, e.g.
                // NPKI/yessign/USER/cn/signCert.der, is loaded.
                String parent = new File(path + "/" + file).getParentFile().getName();

                for (String issuer : getIssuerList())
                    isIssuerCert |= parent.equals(issuer);

                if (isIssuerCert == false && file.contains("kmCert") == false) {
                    KSCertificate cert = new KSCertificate(KSUtil.readFile(path + "/" + file), path + "/");
                    if (cert.isValidFormat()) certlist.add(cert);
                }
            }
        }
        return certlist;
    }

    /**
     * Joins the elements with a single "/" and always puts one before the first, e.g. ("a", "b")
     * gives "/a/b". No separator is added after an element that already ends with "/".
     */
    private static String makePath(String... pathElement) {
        String absolutePath = "";

        for (String path : pathElement) {
            if (!absolutePath.endsWith("/")) absolutePath += "/";
            absolutePath += path;
        }
        return absolutePath;
    }

    private static void initDir(Context context) {
        initDir(getDefaultStorageRoot(context), context);
    }

    private static boolean mounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDefaultStorageRoot(Context context) {
        // The same mount test picks the root both for scanning and for initDir, so the two refer
        // to the same tree as long as the storage state does not change between calls.
        return mounted() ? makePath(SDCARD_ROOT) : context.getApplicationInfo().dataDir;
    }
}
