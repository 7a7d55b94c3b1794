/*
 * Describes a ticket item with its ticket id, event day and time, provider id and file, plus
 * overview and detailed variants.
 */
package fr.talrira.core.types;

import java.io.File;

public interface Ticket extends Item {
    String getTicketId();
    String getEventDay();
    String getEventTime();
    String getProviderId();
    //Avec le nom de la ticket
    @Override
    String getName();
    File getFile();

    public interface Overview extends Ticket, Item.Overview{};
    public interface Detailed extends Ticket, Item.Detailed{};
}
