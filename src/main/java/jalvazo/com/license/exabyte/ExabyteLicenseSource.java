/*
 * Holds one decrypted license entry of four whitespace-separated tokens (ending date, user name,
 * product, version) and checks it. The owner builds it with the product it expects and whether the
 * version must be valid. It then passes the decrypted text to setSource and asks isCorrectSource.
 * toString writes the same four tokens back in the order setSource reads them.
 */
package jalvazo.com.license.exabyte;

import jalvazo.com.license.HostData;

import java.time.DateTimeException;
import java.time.LocalDate;

public final class ExabyteLicenseSource {

    /**
     * Product name the entry must carry; it cannot be blank and is fixed at construction.
     */
    private String refProduct;

    /**
     * When true, the version token must parse as a number that is not negative.
     */
    private boolean withVersion;

    private String product;

    private String version;

    private String endingDate;

    private String userName;

    protected ExabyteLicenseSource (String refProduct, boolean withVersion) {
        super();

        if ((refProduct == null) || refProduct.isBlank()) {
            throw new IllegalArgumentException("refProduct is empty.");
        }

        this.refProduct = refProduct;
        this.withVersion = withVersion;

        this.product = null;
        this.version = null;
        this.endingDate = null;
        this.userName = null;
    }

    protected void setProduct(String product) {
        this.product = product;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected void setEndingDay(LocalDate endingDay) {
        // A null day is stored as "permanent". LocalDate.toString gives a year-month-day form that
        // isCorrectSource splits on "-".
        this.endingDate = (endingDay == null) ? "permanent" : endingDay.toString();
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    protected void setSource(String source) {
        if (source == null) {
            return;
        }

        source = source.trim();
        if (source.isEmpty()) {
            return;
        }

        // format: <ending date> <user name> <product> <version>
        String[] strList = source.split("\\s+");
        // With fewer than four tokens every field stays unchanged, so product remains null and
        // isCorrectSource returns false; tokens after the fourth are ignored.
        if ((strList == null) || (strList.length < 4)) {
            return;
        }

        this.endingDate = strList[0];
        this.userName = strList[1];
        this.product = strList[2];
        this.version = strList[3];
    }

    protected boolean isCorrectSource() {
        if (this.product == null) {
            return false;
        }

        if (!this.refProduct.equals(this.product)) {
            return false;
        }

        if (this.withVersion) {
            double value = -1.0;

            if (this.version != null) {
                try {
                    value = Double.parseDouble(this.version);
                } catch (NumberFormatException e) {
                    value = -1.0;
                }
            }

            // -1.0 marks a missing or unparsable version. "0", "0.0" and "-0.0" pass this test,
            // while "-0.5" and "x" fail.
            if (value < -1.0e-10) {
                return false;
            }
        }

        if (this.endingDate == null) {
            return false;
        }

        // "permanent" skips the expiry check entirely.
        if (!this.endingDate.equals("permanent")) {
            // Parts after the third are ignored. A day of 30 in month 2 makes LocalDate.of throw,
            // which returns false.
            String[] dateList = this.endingDate.split("-");
            if ((dateList == null) || (dateList.length < 3)) {
                return false;
            }

            int year = -1;
            int month = -1;
            int day = -1;
            try {
                year = Integer.parseInt(dateList[0]);
                month = Integer.parseInt(dateList[1]);
                day = Integer.parseInt(dateList[2]);
            } catch (Exception e) {
                return false;
            }
            if ((year < 1) || (month < 1) || (day < 1)) {
                return false;
            }

            LocalDate endingDay = null;
            try {
                endingDay = LocalDate.of(year, month, day);
            } catch (DateTimeException e) {
                return false;
            }
            if (endingDay == null) {
                return false;
            }

            LocalDate today = LocalDate.now();
            // isAfter keeps the entry valid through its ending day itself and fails it from the
            // next day on.
            if ((today == null) || today.isAfter(endingDay)) {
                return false;
            }
        }

        String userName0 = HostData.getInstance().getUser();

        // The user name must equal HostData's user exactly, including case.
        if ((this.userName == null) || !this.userName.equals(userName0)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Returns null unless all four fields are non-empty.
        if ((this.product == null) || this.product.isEmpty()) {
            return null;
        }

        if ((this.version == null) || this.version.isEmpty()) {
            return null;
        }

        if ((this.endingDate == null) || this.endingDate.isEmpty()) {
            return null;
        }

        if ((this.userName == null) || this.userName.isEmpty()) {
            return null;
        }

        String source = this.endingDate;
        source += " " + this.userName;
        source += " " + this.product;
        source += " " + this.version;

        return source;
    }
}
