/*
 * Plain holder of integer cup, league and motd values, with no behaviour.
 */
package cat.aat.ccs;

//Modular competitions entry
public class Competitions {
	
	int cup_current;
	int cup_sent;
	int cup_last;
	int league_status;
	int league_division;
	int league_group;
	int cup_titltes;
	int league;
	int motd_status;

}
