/*
 * Functional interface receiving a material string to search for; it returns nothing.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface SearchingMaterial {

    public void searchMaterial(String material);
}
