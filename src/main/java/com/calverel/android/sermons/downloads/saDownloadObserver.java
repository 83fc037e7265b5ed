/*
 * Shows java.util.Observable on its own: the constructor registers a view on a model, and demo
 * makes the model notify it, which prints the model and a null argument. Nothing here touches
 * downloads.
 */
package com.calverel.android.sermons.downloads;

import java.util.Observable;
import java.util.Observer;

public class saDownloadObserver {
    	DownloadView view = new DownloadView();
    	DownloadModel model = new DownloadModel();

    	public saDownloadObserver() {
    		model.addObserver(view);
    	}

        public static void main(String[] args) {
                new saDownloadObserver().demo();
        }

        public void demo() {
                model.changeSomething(); // Modify data in model
        }

	class DownloadModel extends Observable {
		public void changeSomething() {
			// Without setChanged, notifyObservers returns without calling any observer.
			super.setChanged();
			super.notifyObservers();
		}
	}

	class DownloadView implements Observer {
		public void update(Observable o, Object arg) {
			System.out.println("update("+o+","+arg+");");
		}
	}

}
