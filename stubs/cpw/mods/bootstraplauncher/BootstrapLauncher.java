// Stand-in for the game's entry class, not the game: it prints what it was started with.
package cpw.mods.bootstraplauncher;

public class BootstrapLauncher {
    /**
     * Only prints its arguments, unlike the real entry class, which starts the game.
     */
    public static void main(String[] args) {
        System.out.println("cpw.mods.bootstraplauncher.BootstrapLauncher stand-in: " + String.join(" ", args));
    }
}
