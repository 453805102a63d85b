package geocaching.columbus;

//navedena po lista nova klasa so obekti za primechstvuvanje na 
//mainMenuItem koi sakame da bidat prikazani na main menu
public class mainMenuItem {
    /**
     * Plain holder for one main-menu entry; both ints come from the constructor.
     */
    public int image = 0;
    public int title = 0;

    public mainMenuItem(int img, int text) {
        image = img;
        title = text;
    }

}
