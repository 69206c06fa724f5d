/*
 * Runs one job per process, chosen by the first command-line argument, and forwards to the static
 * job methods of the job classes. With no argument the command is the empty string, which matches
 * no case and ends in the default branch. That branch prints the unknown command and runs nothing.
 */
package kd.tmc.fbp.example;

/**
 * The start: plays the host's and the user's part for each job. One command per job, e.g. "B1" or "F7-picker".
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // Falling back to "" keeps null out of the string switch, which would throw
        // NullPointerException.
        String command = args.length == 0 ? "" : args[0];
        // Matching is exact and case-sensitive, so "f7-picker" falls to the default branch.
        switch (command) {
            // business jobs (BusinessJobs)
            case "B1":
                BusinessJobs.b1();
                break;
            case "B2":
                BusinessJobs.b2();
                break;
            case "B3":
                BusinessJobs.b3();
                break;
            case "B4":
                BusinessJobs.b4();
                break;
            case "B5":
                BusinessJobs.b5();
                break;
            case "B6":
                BusinessJobs.b6();
                break;
            // form jobs
            case "F8":
                // F8 to F11 cover the surety plug-ins on debt bills, bill lists and repay bills.
                SuretyJobs.f8();
                break;
            case "F9":
                SuretyJobs.f9();
                break;
            case "F10":
                SuretyJobs.f10();
                break;
            case "F11":
                SuretyJobs.f11();
                break;
            // F7 is split into named variants, one per guarantee scenario.
            case "F7-picker":
                GuaranteeJobs.picker();
                break;
            case "F7-choose":
                GuaranteeJobs.choose();
                break;
            case "F7-recalc":
                GuaranteeJobs.recalc();
                break;
            case "F7-ways":
                GuaranteeJobs.ways();
                break;
            case "F7-reopen":
                GuaranteeJobs.reopen();
                break;
            case "F7-submit":
                GuaranteeJobs.submit();
                break;
            case "F7-original":
                GuaranteeJobs.original();
                break;
            // F1 to F3 are the field-select jobs; F2 has an extra multi variant.
            case "F1":
                FieldSelectJobs.f1();
                break;
            case "F2":
                FieldSelectJobs.f2();
                break;
            case "F2-multi":
                FieldSelectJobs.f2multi();
                break;
            case "F3":
                FieldSelectJobs.f3();
                break;
            case "F4":
                // F4 to F6 are the day-count basis and price rule jobs.
                PriceRuleJobs.f4();
                break;
            case "F5":
                PriceRuleJobs.f5();
                break;
            case "F6":
                PriceRuleJobs.f6();
                break;
            case "F12-runtime":
                // F12 to F14 go to the tool jobs, which are split into named variants.
                ToolJobs.f12Runtime();
                break;
            case "F12-bank":
                ToolJobs.f12Bank();
                break;
            case "F12-inneracct":
                ToolJobs.f12InnerAcct();
                break;
            case "F13-check":
                ToolJobs.f13Check();
                break;
            case "F13-fields":
                ToolJobs.f13Fields();
                break;
            case "F14-tabs":
                ToolJobs.f14Tabs();
                break;
            default:
                System.out.println("unknown command: " + command);
        }
    }
}
