package ru.bravavia.app

        /**
         * Station may be null; stats lookup receives it unchanged.
         */
        private suspend fun refreshCoverStats(model: RadioModel, s: Station?) = model.fetchStats(s)
