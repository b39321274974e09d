package se.branefen.gpsorienteringrun;

class LoadErrorHandler implements b.b.a.a.g.f {

    final CourseDownloader downloader;

    LoadErrorHandler(CourseDownloader courseDownloader) {
        this.downloader = courseDownloader;
    }

    @Override
    public void a(Exception exception) {
        // -13010: the requested file was not found
        if (((b.b.b.u.i) exception).a() == -13010) {
            this.downloader.errorMessage = this.downloader.context.getString(R.string.file_not_found) + "  " + this.downloader.context.getString(R.string.code) + ": " + this.downloader.name;
        } else {
            this.downloader.errorMessage = exception.getMessage();
        }

        this.downloader.finishDownload(false);
    }
}
