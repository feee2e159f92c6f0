// Example of com.quickblox.location on the QuickBlox stand-in: create two locations, find them, delete one, print what comes back.
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.QBLocations;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class LocationExample {
    public static void main(String[] args) throws QBResponseException {
        // Geodata belongs to a signed-in user.
        QBUser walker = new QBUser("walker", "walker-password");
        QBUsers.signUp(walker).perform();
        QBUsers.signIn(walker).perform();

        QBLocation office = QBLocations.createLocation(location(52.5200, 13.4050, "at the office")).perform();
        QBLocation park = QBLocations.createLocation(location(52.5145, 13.3501, "in the park")).perform();
        System.out.println("created: " + office);
        System.out.println("created: " + park);

        QBLocationRequestBuilder near = new QBLocationRequestBuilder();
        near.setRadius(52.52, 13.40, 10);
        System.out.println("found within 10 km, nearest first: " + QBLocations.getLocations(near).perform());

        QBLocations.deleteLocation(office.getId()).perform();
        System.out.println("after deleting " + office.getId() + ": " + QBLocations.getLocations(new QBLocationRequestBuilder()).perform());
    }

    private static QBLocation location(double latitude, double longitude, String status) {
        QBLocation location = new QBLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setStatus(status);
        return location;
    }
}
