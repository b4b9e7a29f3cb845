// Stand-in for the platform's field property MainOrgProp.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
    private String orgFunc;
    private OrgViewScheme orgViewScheme;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public OrgViewScheme getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(OrgViewScheme orgViewScheme) {
        this.orgViewScheme = orgViewScheme;
    }

    /** The org view scheme of the main org field. */
    public static class OrgViewScheme {
        private final String number;

        public OrgViewScheme(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
