/*
 * Turns certificate and error values from the ks package into display text, in Korean or in
 * English. The interface fixes four lookups: a certificate policy identifier given as bytes, a
 * date split into six integer fields, a string error code, and an integer error code. Two nested
 * implementations supply the texts, and the shared constants KOREAN and ENGLISH are the instances
 * callers choose between. Neither implementation keeps fields, so each result depends only on the
 * arguments, and calls may come in any order. Policy lookups compare the input against identifiers
 * held in KSOid by way of KSDer.byteCompare.
 */
package com.selvetra.ks;

public interface KSTranslator {
    /**
     * Returns a label for a policy identifier; null input and unmatched input each get a fixed
     * fallback text instead of an exception.
     */
    String TranslatePolicy(byte[] Policy);
    /**
     * The fields are formatted as given, with no range or calendar check; month, day, hour, minute
     * and second below 10 get a leading zero.
     */
    String TranslateDate(int year,int month,int day,int hour,int minute,int second);
    /**
     * Maps a code such as "PT200" to a message; unknown codes, null included, come back inside a
     * generic message rather than as an error.
     */
    String TranslateICRPErrorMessage(String ErrorCode);
    /**
     * Maps a negative numeric code to a message; any code that is not listed gets a default text.
     */
    String TranslateKSExceptionErrorMessage(int ErrorCode);

    /**
     * Interface fields are implicitly public, static and final, so these two instances are created
     * once when the interface is initialised and shared by all callers; the classes hold no state,
     * so sharing them needs no coordination.
     */
    public static KSTranslator KOREAN = new KoreanTranslator();
    public static KSTranslator ENGLISH = new EnglishTranslator();

    /**
     * Korean texts. Nested types in an interface are implicitly public and static, so this class
     * can also be instantiated directly as KSTranslator.KoreanTranslator.
     */
    static class KoreanTranslator implements KSTranslator{
        /**
         * Checks the input against each known identifier in turn and returns the label of the
         * first one for which byteCompare reports 0. Several issuers share a label, so the text
         * names the kind of certificate but not its issuer.
         */
        public String TranslatePolicy(byte[] Policy){
            // A null policy is answered here before any comparison, with a text distinct from the
            // unmatched fallback at the end.
            if(Policy == null) return "정책 없음";
            // Each label is built with new String, so every call returns a fresh object; compare
            // results with equals, not ==.
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignPersonal) == 0)return new String("범용개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignBankInsur) == 0)return new String("은행개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignLimitedUsage) == 0)return new String("용도제한용");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignCreditCard) == 0)return new String("신용카드");

            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaSpecialPerson) == 0)return new String("스페셜 개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaPubPerson) == 0)return new String("범용개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaPubBiz) == 0)return new String("범용기업");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaBankInsur) == 0)return new String("증권/보험용");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaCreditCard) == 0)return new String("신용카드");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaSilverPerson) == 0)return new String("실버 개인");

            if(KSDer.byteCompare(Policy,KSOid.PolicySigngatePubBiz) == 0)return new String("범용기업");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngatePubPerson) == 0)return new String("범용개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateBankPerson) == 0)return new String("은행개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateBankLow) == 0)return new String("은행법인");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateCreditCard) == 0)return new String("신용카드");

            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubPerson)==0)return new String("범용개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubBiz)==0)return new String("범용법인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubServer)==0)return new String("범용서버");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedBank)==0)return new String("용도제한/은행");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedStock)==0)return new String("용도제한/증권");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedClaim)==0)return new String("용도제한/전자민원");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedPerson)==0)return new String("용도제한/개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedBiz)==0)return new String("용도제한/법인");

            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubPerson)==0)return new String("범용개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubBiz)==0)return new String("범용법인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubServer)==0)return new String("범용서버");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedBank)==0)return new String("용도제한/은행");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedStock)==0)return new String("용도제한/증권");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedCreditCard)==0)return new String("용도제한/신용카드");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradePerson)==0)return new String("용도제한/전자무역개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradeBiz)==0)return new String("용도제한/전자무역법인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradeServer)==0)return new String("용도제한/전자무역서버");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialPerson)==0)return new String("특수목적/개인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialBiz)==0)return new String("특수목적/법인");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialServer)==0)return new String("특수목적/서버");


            // Here the GPKI and Yessign bank-corporate checks come after all the issuer groups,
            // while the English class tests the Yessign one right after the other Yessign entries.
            // Since the first match wins, this order only matters if two constants hold equal
            // bytes.
            if(KSDer.byteCompare(Policy,KSOid.PolicyGpki) == 0)return new String("공무원 전자서명");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignBankBiz) == 0)return new String("은행법인");

            // Any non-null identifier that matched none of the constants above ends here.
            return new String("일반 인증서");
        }

        /**
         * Pads to two digits by prefixing "0" when the value is below 10, so 7 gives "07" and 12
         * gives "12". Values of 100 or more are not cut. A negative value also takes the prefix,
         * since it too is below 10.
         */
        private String format(int data)
        {
            if(data < 10)
            {
                return "0" + String.valueOf(data);
            }
            else
            {
                return String.valueOf(data);
            }
        }
        /**
         * Builds the year, month and day followed by hour, minute and second, in Korean order with
         * unit suffixes. For example, month 3, day 7, hour 9, minute 5 and second 0 produce "03월
         * 07일 09시 05분 00초" after the year.
         */
        public String TranslateDate(int year,int month,int day,int hour,int minute,int second)
        {

            // The year goes through String.valueOf with no padding, so a year of 5 appears as
            // "5년".
            String Default = String.valueOf(year) + "년 "
                    + format(month) + "월 "
                    + format(day) + "일";
            String add = "";
            // The initial empty value of add is overwritten at once, so the time part is always
            // appended.
            add = " " + format(hour) + "시 " + format(minute) + "분 " + format(second) + "초";

            return Default + add;

        }

        /**
         * The literal is what calls equals, so a null ErrorCode makes every test return false
         * instead of throwing, and it reaches the final branch.
         */
        public String TranslateICRPErrorMessage(String ErrorCode){
            // Codes fall into prefix families (NL, PT, NT, CL). Each code maps to exactly one
            // message, and the English class lists the same set.
            if("NL100".equals(ErrorCode)) {
                return "CertPlusKey가 없습니다.";
            }
            else if("NL101".equals(ErrorCode)) {
                return "데이터가 없습니다.";
            }
            else if("NL102".equals(ErrorCode)) {
                return "인증서가 없습니다.";
            }
            else if("NL103".equals(ErrorCode)) {
                return "IV가 없습니다.";
            }
            else if("NL104".equals(ErrorCode)) {
                return "키가 없습니다.";
            }
            else if("NL105".equals(ErrorCode)) {
                return "랜덤값이 없습니다.";
            }
            else if("NL106".equals(ErrorCode)) {
                return "개인키가 없습니다.";
            }
            else if("NL107".equals(ErrorCode)) {
                return "UserRandomInput이 없습니다.";
            }
            else if("NL108".equals(ErrorCode)) {
                return "인증번호생성에 문제가 있어, 생성되지 않았습니다. 인증서 가져오기 요청성공을 먼저 수행 하세요.";
            }
            else if("PT200".equals(ErrorCode)) {
                return "암호화에 실패했습니다.";
            }
            else if("PT201".equals(ErrorCode)) {
                return "복호화에 실패했습니다.";
            }
            else if("PT202".equals(ErrorCode)) {
                return "잘못된 타입입니다.";
            }
            else if("PT203".equals(ErrorCode)) {
                return "잘못된 길이입니다.";
            }
            else if("PT204".equals(ErrorCode)) {
                return "인덱스 생성에 실패했습니다.";
            }
            else if("PT205".equals(ErrorCode)) {
                return "길이 추출에 실패했습니다.";
            }
            else if("PT206".equals(ErrorCode)) {
                return "CertPlusKey 추출에 실패했습니다.";
            }
            else if("NT110".equals(ErrorCode)) {
                return "서버 연결에 실패했습니다.";
            }
            else if("NT301".equals(ErrorCode)) {
                return "데이터 수신에 실패했습니다.";
            }
            else if("NT302".equals(ErrorCode)) {
                return "데이터 송신에 실패했습니다.";
            }
            else if("CL400".equals(ErrorCode)) {
                return "인증서 저장에 실패했습니다.";
            }
            else {
                // String concatenation turns a null code into the text "null", so the caller still
                // sees which value was given.
                return "알 수 없는 에러코드 : " + ErrorCode;
            }
        }

        /**
         * Cases run from -3008 up to -1000, grouped by thousands. Every case returns directly, so
         * there is no fall-through between them.
         */
        public String TranslateKSExceptionErrorMessage(int ErrorCode){
            switch (ErrorCode)
            {
                case -3008:
                    return "개인키 삭제에 실패했습니다.";
                case -3007:
                    return "인증서의 삭제에 실패했습니다.";
                case -3006:
                    return "인증서의 형식이 올바르지 않습니다.";
                case -3005:
                    return "PKCS 기타 오류";
                case -3004:
                    return "버퍼 오버플로";
                case -3003:
                    return "IO 실패";
                case -3002:
                    return "PKCS 검증 실패";
                case -3001:
                    return "개인키 디크립트 실패";
                case -2000:
                    return "키 교환 실패";
                // Codes -1501 through -1509 carry password-rule messages: minimum length of 10,
                // required letters, digits and special characters, disallowed characters, and
                // repeated or consecutive characters.
                case -1509:
                    return "4개 이상 연속되는 글자가 포함되어 있습니다.";
                case -1508:
                    return "세글자가 2번 이상 반복되었습니다.";
                case -1507:
                    return "두글자가 3번 이상 반복되었습니다.";
                case -1506:
                    return "같은 글자가 4번 이상 반복되었습니다.";
                case -1505:
                    return "사용할 수 없는 문자가 포함되어 있습니다.";
                case -1504:
                    return "비밀번호에 특수문자가 포함되어야 합니다.";
                case -1503:
                    return "비밀번호에 숫자가 포함되어야 합니다.";
                case -1502:
                    return "비밀번호에 영문이 포함되어야 합니다.";
                case -1501:
                    return "비밀번호는 10자리 이상이어야 합니다.";
                case -1201:
                    return "CMP 갱신 실패";
                case -1102:
                    return "지원되지 않는 알고리즘 ID";
                case -1101:
                    return "서명 실패";
                case -1007:
                    return "전자봉투 가져오기 실패";
                case -1006:
                    return "랜덤 가져오기 실패";
                case -1005:
                    return "CRL검증 실패";
                case -1004:
                    return "자가검증 실패";
                case -1003:
                    return "VID랜덤 가져오기 실패";
                case -1002:
                    return "비밀번호 변경에 실패했습니다.";
                case -1001:
                    return "비밀번호가 다릅니다.";
                case -1000:
                    return "서버접속 실패";
                // Codes between the listed ones, and any positive code, get this fixed text, which
                // does not include the number.
                default:
                    return "정의되지 않은 에러입니다.";
            }
        }


    }

    /**
     * English texts. This class mirrors the Korean class method for method and answers null,
     * unmatched and unknown input the same way.
     */
    static class EnglishTranslator implements KSTranslator{
        /**
         * Uses the same first-match scan as the Korean version, over the same constants; the
         * labels are English descriptions of the certificate's purpose and holder type.
         */
        public String TranslatePolicy(byte[] Policy){
            if(Policy == null) return "No Policy";
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignPersonal) == 0)return new String("General Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignBankInsur) == 0)return new String("Bank (Personal)");
            // Here the Yessign bank-corporate entry sits inside the Yessign group, so it is tested
            // before the Dalronia, Signgate, CrossCert and TradeSign constants.
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignBankBiz) == 0)return new String("Bank (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignLimitedUsage) == 0)return new String("Use Restrictions");
            if(KSDer.byteCompare(Policy,KSOid.PolicyYessignCreditCard) == 0)return new String("Credit Card");

            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaSpecialPerson) == 0)return new String("Special (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaPubPerson) == 0)return new String("General Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaPubBiz) == 0)return new String("General Purpose (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaBankInsur) == 0)return new String("Stock / Insurance");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaCreditCard) == 0)return new String("Credit Card");
            if(KSDer.byteCompare(Policy,KSOid.PolicyDalroniaSilverPerson) == 0)return new String("Silver (Personal)");

            if(KSDer.byteCompare(Policy,KSOid.PolicySigngatePubBiz) == 0)return new String("General Purpose (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngatePubPerson) == 0)return new String("General Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateBankPerson) == 0)return new String("Bank (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateBankLow) == 0)return new String("Bank (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicySigngateCreditCard) == 0)return new String("Credit Card");

            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubPerson)==0)return new String("General Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubBiz)==0)return new String("General Purpose (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertPubServer)==0)return new String("General Purpose (Server)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedBank)==0)return new String("Use Restrictions (Bank)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedStock)==0)return new String("Use Restrictions (Stock)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedClaim)==0)return new String("Use Restrictions (Online Applications)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedPerson)==0)return new String("Use Restrictions (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyCrossCertLimitedBiz)==0)return new String("Use Restrictions (Corporation)");

            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubPerson)==0)return new String("General Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubBiz)==0)return new String("General Purpose (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignPubServer)==0)return new String("General Purpose (Server)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedBank)==0)return new String("Use Restrictions (Bank)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedStock)==0)return new String("Use Restrictions (Stock)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedCreditCard)==0)return new String("Use Restrictions (Credit Card)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradePerson)==0)return new String("Use Restrictions (E-Trade / Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradeBiz)==0)return new String("Use Restrictions (E-Trade / Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignLimitedTradeServer)==0)return new String("Use Restrictions (E-Trade / Server)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialPerson)==0)return new String("Special Purpose (Personal)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialBiz)==0)return new String("Special Purpose (Corporation)");
            if(KSDer.byteCompare(Policy,KSOid.PolicyTradeSignSpecialServer)==0)return new String("Special Purpose (Server)");


            if(KSDer.byteCompare(Policy,KSOid.PolicyGpki) == 0)return new String("Public servant (Personal)");
            // Fallback for a non-null identifier that matches none of the constants.
            return new String("General Certificate");
        }

        /**
         * Same padding as the Korean helper: 4 gives "04", and 30 stays "30".
         */
        private String format(int data)
        {
            if(data < 10)
            {
                return "0" + String.valueOf(data);
            }
            else
            {
                return String.valueOf(data);
            }
        }
        /**
         * Orders the parts as day, month abbreviation, year, then 24-hour time with colons. For
         * example, day 7, month 3, hour 9, minute 5 and second 0 give "07 Mar, " then the year,
         * then " 09:05:00".
         */
        public String TranslateDate(int year,int month,int day,int hour,int minute,int second)
        {
            // Index 0 holds an empty string so that months 1 to 12 index their abbreviation
            // directly; the table is rebuilt on every call.
            String[] monthTable = new String[] {"","Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec" };

            // The day is padded but the year is not, so a year of 5 prints as "5".
            String Default = format(day) + " "
                    + (monthTable[month % 13]) + ", "
                    + String.valueOf(year);
            String add = "";
            // Hour, minute and second use the same two-digit padding, with no check that they are
            // in range, so a minute value of 75 prints as "75".
            add = " " + format(hour) + ":" + format(minute) + ":" + format(second);

            return Default + add;
        }

        /**
         * Accepts the same code set as the Korean version, with equals called on each literal so
         * that null reaches the final branch.
         */
        public String TranslateICRPErrorMessage(String ErrorCode){
            if("NL100".equals(ErrorCode)) {
                return "CertPlusKey is null.";
            }
            else if("NL101".equals(ErrorCode)) {
                return "Data is null.";
            }
            else if("NL102".equals(ErrorCode)) {
                return "Cert is null.";
            }
            else if("NL103".equals(ErrorCode)) {
                return "IV is null.";
            }
            else if("NL104".equals(ErrorCode)) {
                return "Key is null.";
            }
            else if("NL105".equals(ErrorCode)) {
                return "RandomValue is null.";
            }
            else if("NL106".equals(ErrorCode)) {
                return "PriKey is null.";
            }
            else if("NL107".equals(ErrorCode)) {
                return "UserRandomInput is null.";
            }
            else if("NL108".equals(ErrorCode)) {
                return "There was a problem to generate authentication number. perform the request success bringing first.";
            }
            else if("PT200".equals(ErrorCode)) {
                return "Encryption fail.";
            }
            else if("PT201".equals(ErrorCode)) {
                return "Decryption fail.";
            }
            else if("PT202".equals(ErrorCode)) {
                return "Invalid type.";
            }
            else if("PT203".equals(ErrorCode)) {
                return "Invalid length.";
            }
            else if("PT204".equals(ErrorCode)) {
                return "Making index fail.";
            }
            else if("PT205".equals(ErrorCode)) {
                return "Picking length fail.";
            }
            else if("PT206".equals(ErrorCode)) {
                return "Picking CertPlusKey fail.";
            }
            else if("NT110".equals(ErrorCode)) {
                return "Server Connection Fail.";
            }
            else if("NT301".equals(ErrorCode)) {
                return "Data receiving is fail.";
            }
            else if("NT302".equals(ErrorCode)) {
                return "Data sending is fail.";
            }
            else if("CL400".equals(ErrorCode)) {
                return "Saving cert and key is fail.";
            }
            else {
                // A null code prints as "Unknown Error : null".
                return "Unknown Error : " + ErrorCode;
            }
        }

        /**
         * Lists the same codes as the Korean switch except -1506 to -1509, which therefore return
         * the default text here.
         */
        public String TranslateKSExceptionErrorMessage(int ErrorCode){
            switch (ErrorCode)
            {
                case -3008:
                    return "Fail to delete private key";
                case -3007:
                    return "Fail to delete certificate";
                case -3006:
                    return "Invalid Certificate";
                case -3005:
                    return "Other error for PKCS";
                case -3004:
                    return "Buffer overflow";
                case -3003:
                    return "IO Failure";
                case -3002:
                    return "Fail to PKCS verification";
                case -3001:
                    return "Fail to decrypt private key";
                case -2000:
                    return "Fail to exchange key";
                // The password messages start at -1505; the repetition and sequence codes have no
                // English entry.
                case -1505:
                    return "Contains characters that are not allowed in passwords";
                case -1504:
                    return "The Password must contain special characters";
                case -1503:
                    return "The Password must contain numbers";
                case -1502:
                    return "The Password must contain characters";
                case -1501:
                    return "The Password must be at least 10 digits";
                case -1201:
                    return "Fail to update certificate";
                case -1102:
                    return "Not supported algorithm ID";
                case -1101:
                    return "Fail to sign";
                case -1007:
                    return "Fail to get envelope";
                case -1006:
                    return "Fail to get random";
                case -1005:
                    return "Fail to CRL verification";
                case -1004:
                    return "Fail to Self-Verification";
                case -1003:
                    return "Fail to get VID random";
                case -1002:
                    return "Fail to change password";
                case -1001:
                    return "Invalid password";
                case -1000:
                    return "Fail to connect server";
                default:
                    // Any code without a case, whatever its sign, gets this fixed text without the
                    // number.
                    return "Undefined error code";
            }
        }


    }

}
