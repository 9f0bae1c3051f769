package notification;

import androidx.core.app.Person;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** People of a notification as the strings that Notification.Builder.addPerson(String) takes. */
public final class PeopleLists {

    private PeopleLists() {
    }

    /** Each person's URI, or "name:" and the name when it has no URI. */
    public static List<String> fromPersons(final List<Person> persons) {
        final List<String> people = new ArrayList<>();
        for (final Person person : persons) {
            // The URI wins over the name. A person with neither is left out.
            if (person.getUri() != null) {
                people.add(person.getUri());
            } else if (person.getName() != null) {
                people.add("name:" + person.getName());
            }
        }
        return people;
    }

    /** Both lists, in order, each entry once. */
    public static List<String> merge(final List<String> first, final List<String> second) {
        // LinkedHashSet keeps first-seen order, so an entry in both lists keeps its place from
        // first.
        final LinkedHashSet<String> merged = new LinkedHashSet<>(first);
        merged.addAll(second);
        return new ArrayList<>(merged);
    }
}
