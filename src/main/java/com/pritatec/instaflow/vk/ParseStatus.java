/*
 * Lists the states of a search run and maps a stored ordinal back to its constant, falling back to
 * FAiLED for numbers out of range.
 */
package com.pritatec.instaflow.vk;

/*
     Статус поиска
*/
public enum ParseStatus {
    FAiLED,
    STARTED,
    PAUSED,
    COMPLETED,
    RESUMED;

    /*
	    Определение статуса по number
	*/
    public static ParseStatus valueOf(int number){
        for (ParseStatus one : ParseStatus.values()){
            if (one.ordinal() == number){
                return one;
            }
        }
        return FAiLED;
    }
}
