/*
 * Picks and shows encouragement alerts through CustomDialogs for a therapy that began on a start
 * date. chooseAndShowMotivationForStartDate turns the time from start to the latest completed
 * injection, and from start to the previous one, into whole-month counts. Only when the count has
 * grown does it first try a yearly alert and otherwise a monthly one. A separate call shows a
 * fixed message after the first treatment phase, and each alert builds a new CustomDialogs from
 * the stored context.
 */
package de.valvirio.allergohelp;

import android.content.Context;
import android.util.Log;

import de.quataro.ui.CustomDialogs;

import java.util.Date;
import java.util.Random;

public class MotivationAlert {
    private static String kTitleAfterFirstPhase = "Herzlichen Glückwunsch!";
    private static String kMsgAfterFirstPhase = "Sie haben die Einleitungsbehandlung hinter sich! Der erste Schritt zu weniger Symptomen und Medikamenten ist getan. In zwei Wochen folgt die Fortsetzungsbehandlung in einem Abstand von vier Wochen.";
    private static String kMonthlyTitle1 = "Super!";
    private static String kMonthlyTitle2 = "Toll!";
    private static String kMonthlyTitle3 = "Hervorragend!";
    /**
     * Template where %d receives the month number and %@ the month-specific text; both are filled
     * with String.replace, not String.format.
     */
    private static String kMonthlyIntro = "Sie haben bereits den %d Monat hinter sich gebracht. %@";
    private static String kMonthlyMsgMonth1 = "Die ersten Fortschritte haben sich sicher schon gezeigt. Falls Sie sich wider Erwarten nicht besser fühlen, sprechen Sie mit Ihrem Arzt darüber.";
    private static String kMonthlyMsgMonth2 = "Wie fühlen Sie sich? Besser? Schlechter? Achten Sie auf den Pollenflug / Milbenbelastung: Ihr Befinden ist auch davon abhängig wie viele Allergene sich in Ihrem Umfeld befinden.";
    private static String kMonthlyMsgMonth3 = "Sie können so stolz auf sich sein! Machen Sie weiter so!";
    private static String kMonthlyMsgMonth4 = "Jeder Monat mehr in Behandlung ist gut für Sie.";
    private static String kMonthlyMsgMonth5 = "Ihre Nase läuft weniger, ihre  Augen jucken nicht mehr? Das haben Sie sich selbst erarbeitet, in dem Sie so regelmäßig zur SCIT gegangen sind.";
    private static String kMonthlyMsgMonth6 = "damit Sie weiter von der Therapie profitieren können, sollten Sie weiter machen.";
    private static String kMonthlyMsgMonth7 = "Wissen Sie was? Sie sind schon länger dabei als viele andere vor Ihnen. Sie können stolz auf sich sein.";
    private static String kMonthlyMsgMonth8 = "Und? Ist ihr Medikamentenverbrauch gesunken und Sie haben trotzdem weniger Symptome?";
    private static String kMonthlyMsgMonth9 = "Können Sie jetzt auch besser schlafen? Arbeiten Sie produktiver? Danken Sie sich selbst und bleiben Sie dran!";
    private static String kMonthlyMsgMonth10 = "Kreuzreaktivitäten adé! Waren Sie auf Birkenpollen allergisch? Dann vertragen Sie jetzt vielleicht schon wieder Äpfel...";
    private static String kYearlyTitle = "Wow!";
    private static String kYearlyMsgYear1 = "Ein Jahr SCIT... das war sicher nicht einfach, aber Sie haben schon viel erreicht. Um Ihren Erfolg noch weiter auszubauen und langfristig davon zu profitieren sollten Sie unbedingt das zweite und dritte Jahr in Therapie bleiben.";
    private static String kYearlyMsgYear2 = "Zwei Jahre SCIT... das war sicher nicht einfach, aber Sie haben schon viel erreicht. Um Ihren Erfolg noch weiter auszubauen und langfristig davon zu profitieren sollten Sie unbedingt das dritte Jahr in Therapie bleiben.";
    private static String kYearlyMsgYear3 = "Drei Jahre SCIT... das war sicher nicht einfach, aber Sie haben schon viel erreicht.";
    private static String kYearlyMsgYear4 = "Vier Jahre SCIT... das war sicher nicht einfach, aber Sie haben schon viel erreicht.";
    
    
    /**
     * Context used for every CustomDialogs created here.
     */
    private Context context;
    
    public MotivationAlert(Context context){
    	this.context = context;
    }
    

    public void chooseAndShowMotivationForStartDate(Date startingDate, Date completedDate, Date previousDate) {
        // The elapsed milliseconds are read as a date after the epoch, and months come from its
        // month and year fields: e.g. 400 days gives February 1971, so month 1 plus (71 - 70) * 12
        // = 13. The deprecated getters use the default time zone.
        long elapsed = completedDate.getTime() - startingDate.getTime();
    	Date completedElapsed = new Date(elapsed);
    	int completedDiff = completedElapsed.getMonth() + (completedElapsed.getYear()-70) * 12;
    	elapsed = previousDate.getTime() - startingDate.getTime();
    	Date previousElapsed = new Date(elapsed);
    	int prevDiff = previousElapsed.getMonth() +  (previousElapsed.getYear()-70) * 12;
    	Log.d(getClass().getName(), "********************Date2:" + previousElapsed + " dfiff: " + prevDiff + " YEAR:" + previousElapsed.getYear()+ " diffComple" + completedDiff);
        // Alerts appear only when the completed injection lands in a later month count than the
        // previous one; equal or smaller counts show nothing.
        if(completedDiff > prevDiff){
        	// The yearly check shows its own dialog when it returns true, so the empty branch only
        	// keeps a monthly alert from following it.
        	if (isShowingYearAlert(completedDiff, prevDiff)){
                
            }else{
                showMonthlyMotivationForMonth(completedDiff);
            } 
        }
    }
    
    private void showMonthlyMotivationForMonth(int month) {
        // Counts of zero or below show nothing.
        if (month > 0) {
        	// titleIndex is 0, 1 or 2 and picks one of the three titles at random.
        	Random generator = new Random();
        	int titleIndex = generator.nextInt(3);
        	String title;
        	String msg;
            // Months 1 to 10 have fixed texts and cycle through the titles 1, 2, 3, 1, 2, 3, 1, 2,
            // 3, 3; e.g. month 2 yields "Sie haben bereits den 2 Monat hinter sich gebracht."
            // followed by the month 2 text.
            switch (month) {
            	
                case 1:
                    title = kMonthlyTitle1;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth1);
                    msg = msg.replace("%d",""+month);
                    
                    break;
                case 2:
                    title = kMonthlyTitle2;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth2);
                    msg = msg.replace("%d",""+month);
                    break;
                case 3:
                    title = kMonthlyTitle3;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth3);
                    msg = msg.replace("%d",""+month);
                    break;
                case 4:
                    title = kMonthlyTitle1;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth4);
                    msg = msg.replace("%d",""+month);
                    break;
                case 5:
                    title = kMonthlyTitle2;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth5);
                    msg = msg.replace("%d",""+month);
                    break;
                case 6:
                    title = kMonthlyTitle3;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth6);
                    msg = msg.replace("%d",""+month);
                    break;
                case 7:
                    title = kMonthlyTitle1;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth7);
                    msg = msg.replace("%d",""+month);
                    break;
                case 8:
                    title = kMonthlyTitle2;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth8);
                    msg = msg.replace("%d",""+month);
                    break;
                case 9:
                    title = kMonthlyTitle3;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth9);
                    msg = msg.replace("%d",""+month);
                    break;
                case 10:
                    title = kMonthlyTitle3;
                    msg = kMonthlyIntro;
                    msg = msg.replace("%@",""+kMonthlyMsgMonth10);
                    msg = msg.replace("%d",""+month);
                    break;
                // Beyond month 10 the title is picked at random and %@ is removed, so the message
                // is only the intro sentence with a trailing space.
                default:
                	switch (titleIndex){
	                	case 0:
	                        title = kMonthlyTitle1;
	        	        	break;
	                	case 1:
	                		title = kMonthlyTitle2;
	            	        break;
	                	default:
	                		title = kMonthlyTitle3;
	        	        	break;
                	}
                    msg = kMonthlyIntro.replace("%@","");
                    msg = msg.replace("%d",""+month);
                    break;
            }
            
            CustomDialogs dialog= new CustomDialogs(context);
            dialog.showAlert(title, msg);
        }
    }
    
    private boolean isShowingYearAlert(int currentMonth, int previousMonth) {
        
    	// A threshold is crossed when the previous count is below it and the current one at or
    	// above it. The checks run in ascending order, so crossing several at once keeps the
    	// highest year's message: e.g. going from 10 to 25 months shows the two-year text.
    	boolean res = false;
        String msg = null;
        if (currentMonth >= 12 && previousMonth < 12){
        	res = true;
            msg = kYearlyMsgYear1;
        }
        if (currentMonth >= 24 && previousMonth < 24){
        	res = true;
            msg = kYearlyMsgYear2;
        }
        if (currentMonth >= 36 && previousMonth < 36){
        	res = true;
            msg = kYearlyMsgYear3;
        }
        if (currentMonth >= (4*12) && previousMonth < (4*12)){
        	res = true;
            msg = kYearlyMsgYear4;
        }
        
        if(res){
        	CustomDialogs dialog= new CustomDialogs(context);
        	dialog.showAlert(kYearlyTitle, msg);
        }
        
        return res;
    }
    

    /**
     * Shows the fixed congratulation for finishing the first phase, regardless of any dates.
     */
    public void showMotivationForCompletedFirstPhase() {
        CustomDialogs dialog= new CustomDialogs(context);
    	dialog.showAlert(kTitleAfterFirstPhase, kMsgAfterFirstPhase);
    }
}
