// Stand-in for the deep-link SDK's callback interface.
package games.coresdk;

public interface DeepLinkCallback {
    void onSuccess(String deepUrl);
}
