// Stand-in for the game's entry class, not the game: it prints what it was started with.
package net.minecraft.client.main;

public class Main {
    /**
     * Only prints its arguments, unlike the real entry class, which starts the game.
     */
    public static void main(String[] args) {
        System.out.println("net.minecraft.client.main.Main stand-in: " + String.join(" ", args));
    }
}
