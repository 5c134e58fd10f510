package app.feed2

/**
 * The feed's pages; the same as [app.feed.paging.FeedPagingController].
 */
typealias FeedPagingRepository = app.feed.paging.FeedPagingController
