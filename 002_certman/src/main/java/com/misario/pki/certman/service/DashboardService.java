/*
 * Builds the current user's dashboard as a list of widgets filled from certificate counts.
 * getSummary stores the total certificate count, the username filter and the settings in instance
 * fields, then calls a builder for each enabled widget. The builders read those fields, so they
 * give meaningful results only inside a getSummary call. The method is synchronized because a
 * Spring service is shared between requests. Value widgets show a count plus its rounded
 * percentage of the total, while chart widgets fill parallel data and label arrays from per-period
 * or per-category count queries.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.dashboard.DashboardSettings;
import com.misario.pki.certman.model.dashboard.DashboardWidget;
import com.misario.pki.certman.utils.UserUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardService {
    @Autowired
    private CertificateService certificateService;

    /**
     * These fields are set by getSummary and read by the widget builders, which is why getSummary
     * is synchronized.
     */
    private int totalNumberOfCerts;
    private String loggedInUsername;
    private DashboardSettings settings;

    /**
     * An admin's filter is set to null, which is then passed to every count query in place of a
     * username. The total comes from getTotalNumberOfCerts with no username. For a non-admin,
     * percentages therefore divide the user's own counts by the count of all certificates. Widgets
     * appear in the fixed order of the checks below.
     */
    public synchronized ArrayList<DashboardWidget> getSummary() {
        totalNumberOfCerts = (int) certificateService.getTotalNumberOfCerts();
        loggedInUsername = UserUtils.GetLoggedInUsername();
        if (UserUtils.LoggedInUserIsAdmin()) {
            loggedInUsername = null;
        }
        ArrayList<DashboardWidget> widgets = new ArrayList<>();
        settings = getDashboardSettings();

        if (settings.getShowCertsExpiringIn7Days()) widgets.add(getShowCertsExpiringinNext7Days());
        if (settings.getShowCertsExpiringIn30Days()) widgets.add(getShowCertsExpiringinNext30Days());
        if (settings.getShowAllCerts()) widgets.add(getShowAllCertsWidget());
        if (settings.getShowAllActiveCerts()) widgets.add(getShowAllActiveCertsWidget());
        if (settings.getShowAllRevokedCerts()) widgets.add(getShowAllRevokedCertsWidget());
        if (settings.getShowAllExpiredCerts()) widgets.add(getShowAllExpiredCertsWidget());
        if (settings.getShowCertsByAlg()) widgets.add(getShowCertsByAlgorithm());
        if (settings.getShowCertsByHash()) widgets.add(getShowCertsByHash());
        if (settings.getShowCertsByKeySize()) widgets.add(getShowCertsByKeySize());
        if (settings.getShowCertsIssuedMonthly()) widgets.add(getShowCertsIssuedByMonth());
        if (settings.getShowCertsExpiringWeekly()) widgets.add(getShowCertsExpiringByWeek());
        if (settings.getShowCertsByIssuers()) widgets.add(getShowCertsByCA());

        return widgets;
    }

    /**
     * Returns fixed defaults and reads no stored settings. It switches on eight widgets: 7 and 30
     * day expiry, all, active, revoked, algorithm, hash and issuer. The expired, key size, monthly
     * and weekly widgets are not switched on here, so they appear only if DashboardSettings starts
     * them as true.
     */
    DashboardSettings getDashboardSettings() {

        DashboardSettings settings = new DashboardSettings();
        settings.setShowAllCerts(true);
        settings.setShowAllActiveCerts(true);
        settings.setShowAllRevokedCerts(true);
        settings.setShowCertsExpiringIn30Days(true);
        settings.setShowCertsExpiringIn7Days(true);
        settings.setShowCertsByAlg(true);
        settings.setShowCertsByHash(true);
        settings.setShowCertsByIssuers(true);

        return settings;
    }

    DashboardWidget getShowAllCertsWidget() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show All Certs");
        widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
        widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
        widget.setDisplayText("Total Certificates");
        widget.setHelperText("This includes all certificates in the repository");
        // The total is its own base, so the percentage is fixed at 100.
        widget.setPercentage(100);
        widget.setValue(totalNumberOfCerts);

        return widget;
    }

    DashboardWidget getShowAllExpiredCertsWidget() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Expired Certs");
        widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
        widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
        widget.setDisplayText("Expired Certificates");
        widget.setHelperText("This includes all expired certificates");

        int numExpiredCerts = certificateService.getNumExpiredCerts(loggedInUsername);

        widget.setValue(numExpiredCerts);

        // The percentage stays 0 when the total is 0, which avoids dividing by zero. Math.rint
        // rounds halves to the even integer, so 1 of 8 (12.5) shows 12 and 3 of 40 (7.5) shows 8.
        // The active, revoked and expiry widgets round the same way.
        double percentage = 0;
        if (totalNumberOfCerts > 0) {
            percentage = ((double)numExpiredCerts / (double)totalNumberOfCerts) * 100;
        }

        widget.setPercentage((int) Math.rint(percentage));

        return widget;
    }

    DashboardWidget getShowAllActiveCertsWidget() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Active Certs");
        widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
        widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
        widget.setDisplayText("Active Certificates");
        widget.setHelperText("This includes only active (time valid, not revoked and not renewed) certificates");

        // Counts only certificates that the service treats as active, filtered by the stored
        // username.
        int numActiveCerts = (int)certificateService.getTotalNumberOfActiveCerts(loggedInUsername);

        widget.setValue(numActiveCerts);

        double percentage = 0;
        if (totalNumberOfCerts > 0) {
            percentage = ((double)numActiveCerts / (double)totalNumberOfCerts) * 100;
        }
        widget.setPercentage((int) Math.rint(percentage));

        return widget;
    }

    DashboardWidget getShowAllRevokedCertsWidget() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Revoked Certs");
        widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
        widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_PRIMARY);
        widget.setDisplayText("Revoked Certificates");
        widget.setHelperText("This includes only revoked certificates that are still time valid");

        // The revoked count is filtered by the stored username and divided by the unfiltered
        // total, as in the other value widgets.
        int numRevokedCerts = (int) certificateService.getTotalNumberOfRevokedCerts(loggedInUsername);

        widget.setValue(numRevokedCerts);

        double percentage = 0;
        if (totalNumberOfCerts > 0) {
            percentage = ((double)numRevokedCerts / (double)totalNumberOfCerts) * 100;
        }
        widget.setPercentage((int) Math.rint(percentage));

        return widget;
    }

    /**
     * Counts certificates expiring from now until now plus the given number of days, both at the
     * current time of day. The colour passed in is used only when the count is non-zero, for
     * example 7 with DANGER; a count of 0 replaces it with WIDGET_COLOUR_NONE.
     */
    DashboardWidget getShowCertsExpiringinNextDays(int days, String colour) {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Expiring in Days");
        widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
        widget.setColour(colour);
        widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_PRIMARY);
        widget.setDisplayText("Expiring in the next " + days + " days");
        widget.setHelperText("This shows all active certificates expiring in the next " + days + " days");

        Date today = new Date();
        Date nextNDays = DateUtils.addDays(new Date(), days);

        int numCerts = certificateService.getNumCertsExpiringBetween(today, nextNDays, loggedInUsername);

        //Don't show the colour if there are no certs
        if (numCerts == 0) {
            widget.setColour(DashboardWidget.WIDGET_COLOUR_NONE);
        }

        widget.setValue(numCerts);

        double percentage = 0;
        if (totalNumberOfCerts > 0) {
            percentage = ((double) numCerts / (double) totalNumberOfCerts) * 100;
        }
        widget.setPercentage((int) Math.rint(percentage));

        return widget;
    }

    /**
     * The 7-day window uses the danger colour, while the 30-day window below uses info. Both still
     * fall back to none when empty.
     */
    DashboardWidget getShowCertsExpiringinNext7Days() {
        return this.getShowCertsExpiringinNextDays(7, DashboardWidget.WIDGET_COLOUR_DANGER);
    }

    DashboardWidget getShowCertsExpiringinNext30Days() {
        return this.getShowCertsExpiringinNextDays(30, DashboardWidget.WIDGET_COLOUR_INFO);
    }

    /**
     * Fills twelve monthly buckets, oldest first. If today is in May, the buckets run from June of
     * last year to May. Each bucket spans from 00:00 on the month's first day to 00:00 on the next
     * month's first day, in the system time zone. Labels are English month names without a year,
     * which is unambiguous because no month name repeats within twelve months.
     */
    DashboardWidget getShowCertsIssuedByMonth() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Issued By Month");
        widget.setDisplayText("Certificates Issued By Month");
        widget.setType(DashboardWidget.WIDGET_TYPE_BAR_CHART);
        widget.setSize(6);

        widget.setHelperText("This shows all certificates issued by month, spanning the last 12 months");

        //Get certs issued by month
        int[] data = new int[12];
        String[] labels = new String[12];

        // Start 11 months ago so the current month is the last one
        LocalDate date = LocalDate.now().minusMonths(11);

        // The day of the month in date can be clamped by minusMonths or plusMonths, for example 31
        // March minus 11 months gives 30 April. This does not matter, because both bounds come
        // from month adjusters.
        for (int i = 0; i < 12; i++) {
            String month = date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            labels[i] = month;

            // Determine the first day of the month and convert it to a java.util.Date instance
            LocalDate firstDayOfMonth = date.with(TemporalAdjusters.firstDayOfMonth());
            Date firstDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());

            // Determine the last day of the month and convert it to a java.util.Date instance
            LocalDate lastDayOfMonth = date.with(TemporalAdjusters.lastDayOfMonth());
            // Both bounds are 00:00 in the system time zone. lastDate is the start of the day after
            // the month's last day, so the whole last day is covered.
            Date lastDate = Date.from(lastDayOfMonth.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());

            data[i] = certificateService.getNumCertsIssuedBetween(firstDate, lastDate, loggedInUsername);

            // Add one month to our current month
            date = date.plusMonths(1);
        }

        widget.setDataPoints(data);
        widget.setDataLabels(labels);

        return widget;
    }

    /**
     * Builds 26 weekly buckets. The first starts at 00:00 seven days ago, so the chart covers last
     * week and the next 25 weeks of expiries. Each bucket runs from midnight on date to midnight
     * seven days later, in the system time zone.
     */
    DashboardWidget getShowCertsExpiringByWeek() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Expiring Next 6 Months");
        widget.setDisplayText("Certificates Expiring Next 6 Months");
        widget.setType(DashboardWidget.WIDGET_TYPE_LINE_CHART);
        widget.setSize(6);
        widget.setHelperText("This shows all certificates expiring by week, spanning the last 6 months");

        int numOfWeeks = 26;

        //Get certs expiring by week
        int[] data = new int[numOfWeeks];
        String[] labels = new String[numOfWeeks];

        // Create a LocalDate instance that starts from the previous week
        LocalDate date = LocalDate.now().minusDays(7);

        int weekCount = 0;
        // i only bounds the loop, taking the values 0, 7, ..., 175. weekCount indexes the arrays
        // from 0 to 25.
        for (int i = 0; i < numOfWeeks * 7; i += 7) {
            // Format the date to include both the day and month
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd LLLL yyyy");
            labels[weekCount] = date.format(formatter);

            // Convert the LocalDate to Date
            Date firstDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());

            // Move to the next week
            LocalDate nextDate = date.minusDays(-7);
            Date lastDate = Date.from(nextDate.atStartOfDay(ZoneId.systemDefault()).toInstant());

            data[weekCount] = certificateService.getNumCertsExpiringBetween(firstDate, lastDate, loggedInUsername);

            // Add 7 days to move to the next starting date
            date = date.plusDays(7);
            weekCount ++;
        }

        widget.setDataPoints(data);
        widget.setDataLabels(labels);

        return widget;
    }

    /**
     * Counts active certificates for three algorithm names. The count queried with "ECDSA" appears
     * under the label "ECC".
     */
    DashboardWidget getShowCertsByAlgorithm() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Issued By Algorithm");
        widget.setDisplayText("Algorithms used by Certificates");
        widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
        widget.setSize(3);
        widget.setHelperText("This shows all certificates issued by their algorithm");

        //Get certs issued by algorithm type
        int[] data = new int[12];
        String[] labels = new String[] { "RSA", "ECC", "MLDSA" };

        data[0] = certificateService.getNumActiveCertsByAlgorithm("RSA", loggedInUsername);
        data[1] = certificateService.getNumActiveCertsByAlgorithm("ECDSA", loggedInUsername);
        data[2] = certificateService.getNumActiveCertsByAlgorithm("MLDSA", loggedInUsername);

        widget.setDataPoints(data);
        widget.setDataLabels(labels);

        return widget;
    }

    /**
     * Counts active certificates per signature hash name, querying the three SHA3 lengths
     * separately. Results go into data in query order, and labels are positional.
     */
    DashboardWidget getShowCertsByHash() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Issued By Hash Algorithm");
        widget.setDisplayText("Hash algorithms used by Certificates");
        widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
        widget.setSize(3);

        widget.setHelperText("This shows all certificates issued by their hash algorithm");

        //Get certs by sig hash
        int[] data = new int[8];
        String[] labels = new String[] {
            "MD5",
            "SHA-1",
            "SHA-256",
            "SHA-384",
            "SHA-512",
            "SHA-3"
        };

        data[0] = certificateService.getNumActiveCertsByHash("MD5", loggedInUsername);
        data[1] = certificateService.getNumActiveCertsByHash("SHA-1", loggedInUsername);
        data[2] = certificateService.getNumActiveCertsByHash("SHA-256", loggedInUsername);
        data[3] = certificateService.getNumActiveCertsByHash("SHA-384", loggedInUsername);
        data[4] = certificateService.getNumActiveCertsByHash("SHA-512", loggedInUsername);
        data[5] = certificateService.getNumActiveCertsByHash("SHA3-256", loggedInUsername);
        data[6] = certificateService.getNumActiveCertsByHash("SHA3-384", loggedInUsername);
        data[7] = certificateService.getNumActiveCertsByHash("SHA3-512", loggedInUsername);

        widget.setDataPoints(data);
        widget.setDataLabels(labels);

        return widget;
    }

    /**
     * Each count is queried by the key size string alone, for 1024, 2048, 3072 and 4096. Results
     * go into data in label order.
     */
    DashboardWidget getShowCertsByKeySize() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Issued By Key Size");
        widget.setDisplayText("Key sizes used by Certificates");
        widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
        widget.setSize(3);

        widget.setHelperText("This shows all certificates issued by their key size");

        //Get certs by key size
        int[] data = new int[4];
        String[] labels = new String[] {
            "RSA 1024",
            "RSA 2048",
            "RSA 3072",
            "RSA 4096"
        };

        data[0] = certificateService.getNumActiveCertsByKeySize("1024", loggedInUsername);
        data[1] = certificateService.getNumActiveCertsByKeySize("2048", loggedInUsername);
        data[2] = certificateService.getNumActiveCertsByKeySize("3072", loggedInUsername);
        data[3] = certificateService.getNumActiveCertsByKeySize("4096", loggedInUsername);

        widget.setDataPoints(data);
        widget.setDataLabels(labels);
        return widget;
    }

    /**
     * Both arrays are sized from the issuer list, so data[i] and labels[i] always refer to the
     * same issuer, in the order getIssuers returns. An empty issuer list gives an empty chart.
     * Issuers come from getIssuers unfiltered, while each count is filtered by the stored
     * username.
     */
    DashboardWidget getShowCertsByCA() {
        DashboardWidget widget = new DashboardWidget();

        widget.setName("Show Certs Issued By CA");
        widget.setDisplayText("Certificates by CA");
        widget.setType(DashboardWidget.WIDGET_TYPE_BAR_CHART);
        widget.setSize(12);

        widget.setHelperText("This shows all certificates by their CA");

        List<String> issuers = certificateService.getIssuers();
        int [] data = new int[issuers.size()];
        String[] labels = new String[issuers.size()];

        int issuerNum = 0;
        for (String issuer : issuers) {
            data[issuerNum] = certificateService.getNumActiveCertsByIssuer(issuer, loggedInUsername);
            labels[issuerNum] = issuer;
            issuerNum ++;
        }

        widget.setDataPoints(data);
        widget.setDataLabels(labels);

        return widget;
    }
}
