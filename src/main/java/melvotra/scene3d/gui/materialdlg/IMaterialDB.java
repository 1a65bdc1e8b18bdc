/*
 * Declares a material database that can flatten its contents into nodes of a requested type and
 * lists the image file types it accepts.
 */
package melvotra.scene3d.gui.materialdlg;

import java.util.Collection;

import melvotra.Intl;

public interface IMaterialDB
{
    <T> Collection<T> flatten(Class<T> rootNodeType);
    
    /**
     * returns the file filters (extension, description pairs) accepted by the DB implementation.
     * @return
     */
    default String[] getFileFilters()
    {
        // Entries alternate extension then localized description, so index 2i is an extension and
        // 2i+1 its label; jpg and jpeg share one label.
        return new String[] {
                "bmp", Intl.intl("Windows Bitmap"),
                "gif", Intl.intl("Graphics Interchange Format"),
                "jpg", Intl.intl("JPEG File Interchange Format"),
                "jpeg", Intl.intl("JPEG File Interchange Format"),
                "png", Intl.intl("Portable Network Graphics"), 
                "tga", Intl.intl("Truevision Graphics Adapter Format"),                
        };
    }
} //- class
